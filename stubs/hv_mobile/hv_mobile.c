/*
 * A plain stand-in for the app's native core (hv_mobile), which can't be had here: it exports the
 * C functions the UniFFI bindings in src/main/java/uniffi/hv_mobile bind over JNA (contract
 * version 30, the checksums Hv_mobile.kt expects), speaks their wire format and does the plain
 * work of a core against a "world" of files instead of real servers and remote computers.
 *
 * The world is the folder named by the environment variable HV_MOBILE_WORLD, read on each call
 * (sample: stubs/hv_mobile/world). Table files hold one record a line, fields separated by '|',
 * an empty field meaning none; lines starting with '#' are comments.
 *   relay         the public relay's address.
 *   accounts      server|username|password|two-factor code|role|account name|personal
 *   browser       the username that signs in on the browser page of browser sign-in.
 *   computers     owner|id|numericId|name|os|online|kind|group|level|allowIncoming|terminalId|
 *                 terminalOnline|terminalKind|filesAllowed|version|address|password|peer|displays
 *                 (booleans true/false; displays as 1920x1080,1280x1024; peer: a person at the
 *                 computer who asks for control right after connecting; password: the one a
 *                 connection must carry).
 *   files/        the remote computer's disk, listed as path "/".
 *   clipboard.txt (optional) the remote computer's clipboard, sent once after connecting.
 *   video.h264    (optional) H.264 Annex-B, sent as video frames at the rate set_media asks for.
 *   audio.opus    (optional) Opus packets, each a 2-byte big-endian length and that many bytes,
 *                 sent one every 20 ms while set_media asks for sound (an audio bitrate above 0),
 *                 starting again at the end of the file.
 *   input.log     written: one line per input the remote computer receives.
 * Sign-in tokens live in the file "tokens" in the data dir given to core_new (token|server|user),
 * so a saved account lists its computers after a restart and logout ends the token.
 * The session side (connect, events, drawing, terminal, files, video, sound) is in session.c.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "hv.h"

static pthread_mutex_t files_mu = PTHREAD_MUTEX_INITIALIZER;

/* ---- wire format ---- */

void put(Buf *b, const void *p, int64_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 16;
        b->d = realloc(b->d, b->cap);
    }
    memcpy(b->d + b->len, p, n);
    b->len += n;
}

static void put_be(Buf *b, uint64_t v, int n) {
    uint8_t x[8];
    for (int i = 0; i < n; i++) x[i] = (uint8_t)(v >> (8 * (n - 1 - i)));
    put(b, x, n);
}

static void put_str(Buf *b, const char *s) {
    put_be(b, strlen(s), 4);
    put(b, s, strlen(s));
}

void vpack(Buf *b, const char *f, va_list ap) {
    for (; *f; f++) {
        switch (*f) {
        case 'b': put_be(b, va_arg(ap, int) != 0, 1); break;
        case 'h': put_be(b, (uint16_t)va_arg(ap, int), 2); break;
        case 'i': put_be(b, (uint32_t)va_arg(ap, int), 4); break;
        case 'l': put_be(b, (uint64_t)va_arg(ap, int64_t), 8); break;
        case 'f': { float v = (float)va_arg(ap, double); uint32_t u; memcpy(&u, &v, 4); put_be(b, u, 4); break; }
        case 's': put_str(b, va_arg(ap, const char *)); break;
        case 'o': { const char *s = va_arg(ap, const char *);
                    put_be(b, s != NULL, 1); if (s) put_str(b, s); break; }
        case 'r': { Buf *o = va_arg(ap, Buf *); put(b, o->d, o->len); break; }
        }
    }
}

void pack(Buf *b, const char *f, ...) {
    va_list ap;
    va_start(ap, f);
    vpack(b, f, ap);
    va_end(ap);
}

/* Hands the buffer's bytes over as a RustBuffer; the receiver frees it. */
RustBuffer rb_buf(Buf *b) {
    if (!b->d) b->d = malloc(b->cap = 1);
    RustBuffer r = { b->cap, b->len, b->d };
    b->d = NULL; b->len = b->cap = 0;
    return r;
}

/* A string lifted or lowered as a whole: its UTF-8 bytes, no length before them. */
RustBuffer rb_str(const char *s) {
    Buf b = {0};
    put(&b, s, strlen(s));
    return rb_buf(&b);
}

void rb_free(RustBuffer b) { free(b.data); }

/* A string argument as a C string; the argument's buffer is freed (the callee owns it). */
char *arg_str(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    rb_free(b);
    return s;
}

Rd rd_of(RustBuffer b) { Rd r = { b.data, b.len, 0 }; return r; }

static uint64_t rd_be(Rd *r, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | (r->pos < r->len ? r->p[r->pos++] : 0);
    return v;
}

int rd_u8(Rd *r) { return (int)rd_be(r, 1); }
int32_t rd_i32(Rd *r) { return (int32_t)rd_be(r, 4); }
float rd_f32(Rd *r) { uint32_t u = (uint32_t)rd_be(r, 4); float f; memcpy(&f, &u, 4); return f; }

char *rd_str(Rd *r) {
    int64_t n = rd_i32(r);
    if (n < 0 || n > r->len - r->pos) n = n < 0 ? 0 : r->len - r->pos;
    char *s = malloc(n + 1);
    memcpy(s, r->p + r->pos, n);
    s[n] = 0;
    r->pos += n;
    return s;
}

char *rd_opt(Rd *r) { return rd_u8(r) ? rd_str(r) : NULL; }

char *fmt(const char *f, ...) {
    va_list ap;
    char *s;
    va_start(ap, f);
    if (vasprintf(&s, f, ap) < 0) s = strdup("");
    va_end(ap);
    return s;
}

/* Status code 1 with the HumbleException it carries: variant 1 (Failed) and its message. */
void fail(RustCallStatus *st, const char *f, ...) {
    va_list ap;
    char *msg;
    va_start(ap, f);
    if (vasprintf(&msg, f, ap) < 0) msg = strdup("failed");
    va_end(ap);
    Buf b = {0};
    pack(&b, "is", 1, msg);
    free(msg);
    st->code = 1;
    st->error_buf = rb_buf(&b);
}

/* Status code 2, a failure the bindings know no type for, with its message. */
static void panic_(RustCallStatus *st, const char *msg) {
    st->code = 2;
    st->error_buf = rb_str(msg);
}

/* ---- the world ---- */

char *wpath(const char *name) {
    const char *w = getenv("HV_MOBILE_WORLD");
    return fmt("%s/%s", w && *w ? w : "world", name);
}

char *slurp(const char *path, long *n) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Buf b = {0};
    char chunk[8192];
    size_t k;
    while ((k = fread(chunk, 1, sizeof chunk, f)) > 0) put(&b, chunk, k);
    fclose(f);
    put(&b, "", 1);
    if (n) *n = b.len - 1;
    return (char *)b.d;
}

/* Reads a table file: *cells gets rows * nf field pointers into *mem; returns the row count. */
int table(const char *path, int nf, char **mem, char ***cells) {
    int rows = 0;
    *cells = NULL;
    *mem = slurp(path, NULL);
    if (!*mem) return 0;
    for (char *line = strtok(*mem, "\n"); line; line = strtok(NULL, "\n")) {
        line[strcspn(line, "\r")] = 0;
        if (!*line || *line == '#') continue;
        *cells = realloc(*cells, sizeof(char *) * nf * (rows + 1));
        char **f = *cells + nf * rows++;
        for (int i = 0; i < nf; i++) {
            f[i] = line;
            char *bar = line ? strchr(line, '|') : NULL;
            if (bar) *bar = 0;
            line = bar ? bar + 1 : NULL;
            if (!f[i]) f[i] = "";
        }
    }
    return rows;
}

/* One line per input the remote computer receives; line breaks in texts are written as \n. */
void input_log(const char *f, ...) {
    va_list ap;
    char *line;
    va_start(ap, f);
    if (vasprintf(&line, f, ap) < 0) line = NULL;
    va_end(ap);
    if (!line) return;
    char *path = wpath("input.log");
    pthread_mutex_lock(&files_mu);
    FILE *out = fopen(path, "a");
    if (out) {
        for (char *c = line; *c; c++) {
            if (*c == '\n') fputs("\\n", out);
            else if (*c == '\r') fputs("\\r", out);
            else fputc(*c, out);
        }
        fputc('\n', out);
        fclose(out);
    }
    pthread_mutex_unlock(&files_mu);
    free(path);
    free(line);
}

int yes(const char *s) { return s && (!strcmp(s, "true") || !strcmp(s, "yes") || !strcmp(s, "1")); }

/* Device ids match ignoring case, spaces and dashes. */
int same_id(const char *a, const char *b) {
    for (;;) {
        while (*a && !isalnum((unsigned char)*a)) a++;
        while (*b && !isalnum((unsigned char)*b)) b++;
        if (!*a || !*b) return !*a && !*b;
        if (toupper((unsigned char)*a++) != toupper((unsigned char)*b++)) return 0;
    }
}

/* Server addresses match ignoring case and a trailing slash. */
int same_server(const char *a, const char *b) {
    size_t na = strlen(a), nb = strlen(b);
    while (na && a[na - 1] == '/') na--;
    while (nb && b[nb - 1] == '/') nb--;
    return na == nb && !strncasecmp(a, b, na);
}

static char *random_hex(int bytes) {
    unsigned char r[32];
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(r, 1, bytes, f) != (size_t)bytes)
        for (int i = 0; i < bytes; i++) r[i] = (unsigned char)rand();
    if (f) fclose(f);
    char *s = malloc(bytes * 2 + 1);
    for (int i = 0; i < bytes; i++) sprintf(s + 2 * i, "%02x", r[i]);
    return s;
}

/* ---- tokens in the data dir ---- */

enum { T_TOKEN, T_SERVER, T_USER, T_N };

/* The user a valid token belongs to (malloc'd), or NULL. */
char *token_user(Core *c, const char *server, const char *token) {
    char *path = fmt("%s/tokens", c->dir), *mem, **t, *user = NULL;
    pthread_mutex_lock(&files_mu);
    int n = table(path, T_N, &mem, &t);
    pthread_mutex_unlock(&files_mu);
    for (int i = 0; i < n && !user; i++)
        if (!strcmp(t[i * T_N + T_TOKEN], token) && same_server(t[i * T_N + T_SERVER], server))
            user = strdup(t[i * T_N + T_USER]);
    free(t); free(mem); free(path);
    return user;
}

/* Issues a token for the account row a and returns the AccountInfo record. */
static RustBuffer signed_in(Core *c, char **a) {
    enum { A_SERVER, A_USER, A_PASS, A_TOTP, A_ROLE, A_NAME, A_PERSONAL };
    char *token = random_hex(16), *path = fmt("%s/tokens", c->dir);
    pthread_mutex_lock(&files_mu);
    FILE *f = fopen(path, "a");
    if (f) { fprintf(f, "%s|%s|%s\n", token, a[A_SERVER], a[A_USER]); fclose(f); }
    pthread_mutex_unlock(&files_mu);
    Buf b = {0};
    pack(&b, "sssssb", a[A_SERVER], token, a[A_USER], a[A_ROLE], a[A_NAME], yes(a[A_PERSONAL]));
    free(token); free(path);
    return rb_buf(&b);
}

/* ---- exported: buffers, version, checksums ---- */

/* A buffer of size bytes, all in use (len = size), as the bindings expect. */
RustBuffer ffi_hv_mobile_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    RustBuffer r = { size > 0 ? size : 1, size > 0 ? size : 0, calloc(1, size > 0 ? size : 1) };
    if (!r.data) panic_(st, "out of memory");
    return r;
}

RustBuffer ffi_hv_mobile_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    RustBuffer r = ffi_hv_mobile_rustbuffer_alloc(bytes.len, st);
    if (r.data && bytes.len > 0) memcpy(r.data, bytes.data, bytes.len);
    return r;
}

void ffi_hv_mobile_rustbuffer_free(RustBuffer buf, RustCallStatus *st) { (void)st; free(buf.data); }

RustBuffer ffi_hv_mobile_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st) {
    if (buf.len + additional > buf.capacity) {
        uint8_t *d = realloc(buf.data, buf.len + additional);
        if (!d) { panic_(st, "out of memory"); return buf; }
        buf.data = d;
        buf.capacity = buf.len + additional;
    }
    return buf;
}

int32_t ffi_hv_mobile_uniffi_contract_version(void) { return 30; }

#define SUM(name, v) int32_t uniffi_hv_mobile_checksum_##name(void) { return v; }
SUM(func_remote_join, 53442) SUM(func_remote_parent, 63881)
SUM(method_core_browser_login, 27565) SUM(method_core_computers, 1184)
SUM(method_core_connect, 49094) SUM(method_core_login, 44143) SUM(method_core_logout, 57887)
SUM(method_core_power, 28096) SUM(method_core_public_relay, 10881) SUM(method_core_version, 39802)
SUM(method_session_answer_control, 64778) SUM(method_session_can_draw, 50160)
SUM(method_session_chat, 60625) SUM(method_session_clear_drawing, 50767)
SUM(method_session_clear_my_drawing, 55116) SUM(method_session_click, 3616)
SUM(method_session_ctrl_alt_del, 50978) SUM(method_session_disconnect, 2714)
SUM(method_session_download, 49610) SUM(method_session_draw, 57791)
SUM(method_session_drawing, 4923) SUM(method_session_erase_at, 58961)
SUM(method_session_key, 3011) SUM(method_session_list_dir, 17584)
SUM(method_session_pointer_button, 41620) SUM(method_session_pointer_move, 49072)
SUM(method_session_release_all, 6627) SUM(method_session_request_control, 45572)
SUM(method_session_request_keyframe, 39726) SUM(method_session_scroll, 46425)
SUM(method_session_select_display, 61524) SUM(method_session_set_clipboard, 21408)
SUM(method_session_set_media, 18400) SUM(method_session_set_skip_key_remaps, 5963)
SUM(method_session_terminal_input, 57015) SUM(method_session_terminal_key, 25341)
SUM(method_session_terminal_resize, 41919) SUM(method_session_terminal_screen, 346)
SUM(method_session_terminal_scroll, 14708) SUM(method_session_type_text, 30500)
SUM(method_session_undo_drawing, 17655) SUM(method_session_upload, 11837)
SUM(method_sessionlistener_on_event, 53285) SUM(method_sessionlistener_on_video, 38965)
SUM(method_sessionlistener_on_audio, 19572) SUM(method_sessionlistener_on_clipboard, 46451)
SUM(method_urlopener_open, 9236) SUM(constructor_core_new, 56320)

/* No method of this core is async, so no future handle is ever handed out. */
#define FUTURE(T, R, Z) \
    void ffi_hv_mobile_rust_future_poll_##T(uint64_t h, void (*cb)(uint64_t, int8_t), uint64_t d) { (void)h; cb(d, 0); } \
    void ffi_hv_mobile_rust_future_cancel_##T(uint64_t h) { (void)h; } \
    void ffi_hv_mobile_rust_future_free_##T(uint64_t h) { (void)h; } \
    R ffi_hv_mobile_rust_future_complete_##T(uint64_t h, RustCallStatus *st) { (void)h; panic_(st, "no such future"); return Z; }
static const RustBuffer no_buffer;
FUTURE(u8, int32_t, 0) FUTURE(i8, int8_t, 0) FUTURE(u16, int32_t, 0) FUTURE(i16, int16_t, 0)
FUTURE(u32, int32_t, 0) FUTURE(i32, int32_t, 0) FUTURE(u64, int64_t, 0) FUTURE(i64, int64_t, 0)
FUTURE(f32, float, 0) FUTURE(f64, double, 0) FUTURE(rust_buffer, RustBuffer, no_buffer)
FUTURE(void, void, )

/* ---- exported: callback interfaces ---- */

/* The tables registered last. Each class loader that loads the bindings registers its own, and
 * calls go through the last ones: under Robolectric, the core is used from one sandbox. */
ListenerVT listener_vt;
static OpenerVT opener_vt;

void uniffi_hv_mobile_fn_init_callback_vtable_sessionlistener(const ListenerVT *vt) { listener_vt = *vt; }
void uniffi_hv_mobile_fn_init_callback_vtable_urlopener(const OpenerVT *vt) { opener_vt = *vt; }

/* Handles of listeners and openers all come from the app's side: calls go through its tables. */
static void call_back(MethodFn fn, uint64_t h, RustBuffer arg, RustCallStatus *st) {
    char out[8];
    fn(h, arg, out, st);
}
void uniffi_hv_mobile_fn_method_sessionlistener_on_event(uint64_t h, RustBuffer b, RustCallStatus *st) { call_back(listener_vt.on_event, h, b, st); }
void uniffi_hv_mobile_fn_method_sessionlistener_on_video(uint64_t h, RustBuffer b, RustCallStatus *st) { call_back(listener_vt.on_video, h, b, st); }
void uniffi_hv_mobile_fn_method_sessionlistener_on_audio(uint64_t h, RustBuffer b, RustCallStatus *st) { call_back(listener_vt.on_audio, h, b, st); }
void uniffi_hv_mobile_fn_method_sessionlistener_on_clipboard(uint64_t h, RustBuffer b, RustCallStatus *st) { call_back(listener_vt.on_clipboard, h, b, st); }
void uniffi_hv_mobile_fn_method_urlopener_open(uint64_t h, RustBuffer b, RustCallStatus *st) { call_back(opener_vt.open, h, b, st); }
void uniffi_hv_mobile_fn_free_sessionlistener(uint64_t h, RustCallStatus *st) { (void)st; listener_vt.free(h); }
uint64_t uniffi_hv_mobile_fn_clone_sessionlistener(uint64_t h, RustCallStatus *st) { (void)st; return listener_vt.clone(h); }
void uniffi_hv_mobile_fn_free_urlopener(uint64_t h, RustCallStatus *st) { (void)st; opener_vt.free(h); }
uint64_t uniffi_hv_mobile_fn_clone_urlopener(uint64_t h, RustCallStatus *st) { (void)st; return opener_vt.clone(h); }

/* ---- exported: remote paths ---- */

/* Paths on the remote computer: "/" is the root and "/" the separator; a path that starts with a
 * drive ("C:\Users") uses backslashes. "" counts as the root. */
static int is_sep(char c) { return c == '/' || c == '\\'; }
static char sep_of(const char *p) { return isalpha((unsigned char)p[0]) && p[1] == ':' ? '\\' : '/'; }

static char *parent(const char *p) {
    char sep = sep_of(p);
    size_t root = sep == '\\' ? 3 : 1, n = strlen(p);
    while (n > root && is_sep(p[n - 1])) n--;
    while (n > root && !is_sep(p[n - 1])) n--;
    while (n > root && is_sep(p[n - 1])) n--;
    if (n <= root) return sep == '\\' ? fmt("%.2s\\", p) : strdup("/");
    return fmt("%.*s", (int)n, p);
}

RustBuffer uniffi_hv_mobile_fn_func_remote_parent(RustBuffer path, RustCallStatus *st) {
    (void)st;
    char *p = arg_str(path), *r = parent(p);
    RustBuffer out = rb_str(r);
    free(p); free(r);
    return out;
}

/* dir joined with name; an absolute name stands alone, "." is dir and ".." its parent. */
RustBuffer uniffi_hv_mobile_fn_func_remote_join(RustBuffer dir, RustBuffer name, RustCallStatus *st) {
    (void)st;
    char *d = arg_str(dir), *n = arg_str(name), *r;
    if (is_sep(n[0]) || sep_of(n) == '\\') r = strdup(n);
    else if (!*n || !strcmp(n, ".")) r = strdup(*d ? d : "/");
    else if (!strcmp(n, "..")) r = parent(d);
    else if (!*d) r = fmt("/%s", n);
    else r = fmt("%s%s%s", d, is_sep(d[strlen(d) - 1]) ? "" : (char[]){ sep_of(d), 0 }, n);
    RustBuffer out = rb_str(r);
    free(d); free(n); free(r);
    return out;
}

/* ---- exported: Core ---- */

static void core_release(Core *c) {
    if (__atomic_sub_fetch(&c->refs, 1, __ATOMIC_SEQ_CST) == 0) {
        free(c->dir); free(c->device); free(c);
    }
}

uint64_t uniffi_hv_mobile_fn_constructor_core_new(RustBuffer dir, RustBuffer device, RustCallStatus *st) {
    Core *c = calloc(1, sizeof *c);
    c->refs = 1;
    c->dir = arg_str(dir);
    c->device = arg_str(device);
    for (char *p = c->dir + 1; ; p++) {
        char k = *p;
        if (k && k != '/') continue;
        *p = 0;
        int bad = mkdir(c->dir, 0700) && errno != EEXIST;
        *p = k;
        if (bad) { fail(st, "cannot create %s", c->dir); core_release(c); return 0; }
        if (!k) break;
    }
    return (uint64_t)(uintptr_t)c;
}

uint64_t uniffi_hv_mobile_fn_clone_core(uint64_t h, RustCallStatus *st) {
    (void)st;
    __atomic_add_fetch(&((Core *)(uintptr_t)h)->refs, 1, __ATOMIC_SEQ_CST);
    return h;
}

void uniffi_hv_mobile_fn_free_core(uint64_t h, RustCallStatus *st) { (void)st; core_release((Core *)(uintptr_t)h); }

RustBuffer uniffi_hv_mobile_fn_method_core_version(uint64_t h, RustCallStatus *st) {
    (void)st;
    core_release((Core *)(uintptr_t)h);
    return rb_str("0.1.0 (stand-in)");
}

static char *relay(void) {
    char *path = wpath("relay"), *text = slurp(path, NULL);
    free(path);
    if (text) text[strcspn(text, "\r\n")] = 0;
    return text ? text : strdup("");
}

RustBuffer uniffi_hv_mobile_fn_method_core_public_relay(uint64_t h, RustCallStatus *st) {
    (void)st;
    core_release((Core *)(uintptr_t)h);
    char *r = relay();
    RustBuffer out = rb_str(r);
    free(r);
    return out;
}

/* The accounts row of username on server, or -1; *rows gets the table (free both); *known tells
 * whether the server is there at all (the relay or one with accounts). */
enum { A_N = 7 };
static int find_account(const char *server, const char *user, char **mem, char ***rows, int *known) {
    char *path = wpath("accounts");
    int n = table(path, A_N, mem, rows), hit = -1;
    char *r = relay();
    free(path);
    *known = same_server(r, server);
    free(r);
    for (int i = 0; i < n; i++) {
        if (!same_server((*rows)[i * A_N], server)) continue;
        *known = 1;
        if (!strcmp((*rows)[i * A_N + 1], user) && hit < 0) hit = i;
    }
    return hit;
}

RustBuffer uniffi_hv_mobile_fn_method_core_login(uint64_t h, RustBuffer server, RustBuffer user, RustBuffer pass,
                                                 RustBuffer totp, RustCallStatus *st) {
    Core *c = (Core *)(uintptr_t)h;
    char *s = arg_str(server), *u = arg_str(user), *p = arg_str(pass), *mem, **rows;
    Rd r = rd_of(totp);
    char *code = rd_opt(&r);
    rb_free(totp);
    int known, i = find_account(s, u, &mem, &rows, &known);
    char **a = i >= 0 ? rows + i * A_N : NULL;
    RustBuffer out = {0};
    if (!known) fail(st, "cannot reach %s", s);
    else if (!a || strcmp(a[2], p)) fail(st, "wrong username or password");
    else if (*a[3] && (!code || !*code)) fail(st, "totp_required: enter the two-factor code");
    else if (*a[3] && strcmp(a[3], code)) fail(st, "wrong two-factor code");
    else out = signed_in(c, a);
    free(s); free(u); free(p); free(code); free(mem); free(rows);
    core_release(c);
    return out;
}

/* Hands the opener the server's sign-in page with a one-time code. The person on that page is the
 * world's browser account: if it has an account on that server, the sign-in completes as it. */
RustBuffer uniffi_hv_mobile_fn_method_core_browser_login(uint64_t h, RustBuffer server, uint64_t opener,
                                                         RustCallStatus *st) {
    Core *c = (Core *)(uintptr_t)h;
    char *s = arg_str(server), *code = random_hex(8), *url = fmt("%s/login/browser?code=%s", s, code);
    char *path = wpath("browser"), *who = slurp(path, NULL), *mem = NULL, **rows = NULL, *line = who;
    RustBuffer out = {0};
    RustCallStatus cs = {0};
    int known, i = -1;
    call_back(opener_vt.open, opener, rb_str(url), &cs);
    opener_vt.free(opener);
    while (line && *line == '#') line += strcspn(line, "\n") + (line[strcspn(line, "\n")] != 0);
    if (line) {
        line[strcspn(line, "\r\n")] = 0;
        i = find_account(s, line, &mem, &rows, &known);
    }
    if (cs.code) fail(st, "could not open the browser");
    else if (i < 0) fail(st, "the sign-in on %s was not completed", s);
    else out = signed_in(c, rows + i * A_N);
    rb_free(cs.error_buf);
    free(s); free(code); free(url); free(path); free(who); free(mem); free(rows);
    core_release(c);
    return out;
}

/* Reads an AccountInfo argument; returns the token's user, or NULL after failing the call. */
static char *account_user(Core *c, RustBuffer account, RustCallStatus *st) {
    Rd r = rd_of(account);
    char *server = rd_str(&r), *token = rd_str(&r), *user = token_user(c, server, token);
    if (!user && st) fail(st, "session expired: sign in again");
    free(server); free(token);
    rb_free(account);
    return user;
}

void uniffi_hv_mobile_fn_method_core_logout(uint64_t h, RustBuffer account, RustCallStatus *st) {
    (void)st;
    Core *c = (Core *)(uintptr_t)h;
    Rd r = rd_of(account);
    char *server = rd_str(&r), *token = rd_str(&r), *path = fmt("%s/tokens", c->dir), *mem, **t;
    rb_free(account);
    pthread_mutex_lock(&files_mu);
    int n = table(path, T_N, &mem, &t);
    FILE *f = fopen(path, "w");
    for (int i = 0; f && i < n; i++)
        if (strcmp(t[i * T_N], token))
            fprintf(f, "%s|%s|%s\n", t[i * T_N], t[i * T_N + 1], t[i * T_N + 2]);
    if (f) fclose(f);
    pthread_mutex_unlock(&files_mu);
    free(server); free(token); free(path); free(mem); free(t);
    core_release(c);
}

RustBuffer uniffi_hv_mobile_fn_method_core_computers(uint64_t h, RustBuffer account, RustCallStatus *st) {
    Core *c = (Core *)(uintptr_t)h;
    char *user = account_user(c, account, st), *path = wpath("computers"), *mem, **t;
    RustBuffer out = {0};
    if (user) {
        int n = table(path, C_N, &mem, &t), count = 0;
        Buf items = {0}, b = {0};
        for (int i = 0; i < n; i++) {
            char **x = t + i * C_N;
            if (strcmp(x[C_OWNER], user)) continue;
            count++;
#define OPT(s) (*(s) ? (s) : NULL)
            pack(&items, "ssssbsoobobobo", x[C_ID], x[C_NUM], x[C_NAME], x[C_OS], yes(x[C_ONLINE]),
                 x[C_KIND], OPT(x[C_GROUP]), OPT(x[C_LEVEL]), yes(x[C_ALLOW]), OPT(x[C_TERM]),
                 yes(x[C_TONLINE]), OPT(x[C_TKIND]), yes(x[C_FILES]), OPT(x[C_VERSION]));
        }
        pack(&b, "ir", count, &items);
        out = rb_buf(&b);
        free(items.d); free(mem); free(t);
    }
    free(user); free(path);
    core_release(c);
    return out;
}

RustBuffer uniffi_hv_mobile_fn_method_core_power(uint64_t h, RustBuffer account, RustBuffer computer, int8_t restart,
                                                 RustCallStatus *st) {
    Core *c = (Core *)(uintptr_t)h;
    char *user = account_user(c, account, st), *id = arg_str(computer), *path = wpath("computers"), *mem = NULL, **t = NULL;
    RustBuffer out = {0};
    if (user) {
        int n = table(path, C_N, &mem, &t);
        char **x = NULL;
        for (int i = 0; i < n && !x; i++)
            if (!strcmp(t[i * C_N + C_OWNER], user) && (!strcmp(t[i * C_N + C_ID], id) || same_id(t[i * C_N + C_NUM], id)))
                x = t + i * C_N;
        if (!x) fail(st, "no computer %s on this account", id);
        else if (!yes(x[C_ONLINE])) fail(st, "%s is offline", x[C_NAME]);
        else {
            input_log("power %s %s", x[C_NAME], restart ? "restart" : "shutdown");
            char *msg = fmt("%s %s", restart ? "Restarting" : "Shutting down", x[C_NAME]);
            out = rb_str(msg);
            free(msg);
        }
    }
    free(user); free(id); free(path); free(mem); free(t);
    core_release(c);
    return out;
}
