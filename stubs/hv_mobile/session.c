/*
 * The session side of the stand-in for the app's native core (hv_mobile), which can't be had
 * here (see hv_mobile.c for the world files). core_connect finds the remote computer in the
 * world and answers as that computer would; each session has a thread that hands the computer's
 * events, clipboard, file transfers and video frames to the app's SessionListener in order.
 *   Events: Kind, Connected, Screen (desktops), FilesAllowed, KeyRemaps (desktops), then a peer's
 *   ControlRequested and the world's clipboard.txt; NeedPassword (Account/Relay targets) or
 *   Closed("Wrong password") (Direct) for a missing or wrong password; Closed(null) on disconnect.
 *   Terminal sessions (connect to a terminalId): Kind, Connected, TerminalChanged, and a
 *   line-echo shell: prompt "$ ", `echo X` prints X, `clear` clears, `exit [n]` ends with
 *   TerminalExit(n), anything else prints "sh: WORD: command not found" in red. Colours of
 *   TermRun are 0xRRGGBB.
 *   Drawing keeps this client's marks (author = the device name given to core_new).
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "hv.h"

enum { EV, CLIP, DOWN, UP };
typedef struct Item { struct Item *next; int type, overwrite; uint32_t id; Buf data; char *a, *b; } Item;
typedef struct { uint64_t id; char *author, *tool, *text; uint32_t color, display; float width, *pts; int npts; } Mark;
typedef struct { char *text; int plen, err; } Line;

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    int refs, running, stop, connected, closed;
    uint64_t listener;
    ListenerVT vt;
    char *device, *name, *kind, *peer;
    int files, terminal, display, ndisp, dw[8], dh[8];
    uint32_t next_id, control_id;
    Item *head, *tail;
    Mark *marks;
    int nmarks;
    uint64_t next_mark;
    Line *lines;
    int nlines, rows, cols, scroll, exited;
    Buf input;
    int fps, nau, au, sound;
    uint8_t *video, *audio;
    long *au_at, alen, apos;
    struct timespec due, adue;
} Session;

#define S ((Session *)(uintptr_t)h)

static void push(Session *s, Item *it) {
    if (s->closed) { free(it->data.d); free(it->a); free(it->b); free(it); return; }
    if (s->tail) s->tail->next = it; else s->head = it;
    s->tail = it;
    pthread_cond_signal(&s->cv);
}

/* Queues one SessionEvent; the caller holds s->mu. */
static void event(Session *s, const char *f, ...) {
    Item *it = calloc(1, sizeof *it);
    va_list ap;
    va_start(ap, f);
    vpack(&it->data, f, ap);
    va_end(ap);
    push(s, it);
}

static void deliver(Session *s, MethodFn fn, RustBuffer b) {
    RustCallStatus st = {0};
    char out[8];
    fn(s->listener, b, out, &st);
    if (st.code) rb_free(st.error_buf);
}

/* ---- files/ on the remote computer ---- */

/* The folder path as "/a/b" and the file in the world, or NULL for a path leaving files/. */
static char *resolve(const char *path, char **shown) {
    Buf b = {0};
    char *p = strdup(path), *save;
    for (char *part = strtok_r(p, "/\\", &save); part; part = strtok_r(NULL, "/\\", &save)) {
        if (!strcmp(part, ".")) continue;
        if (!strcmp(part, "..")) { free(p); free(b.d); return NULL; }
        put(&b, "/", 1);
        put(&b, part, strlen(part));
    }
    free(p);
    put(&b, "", 1);
    *shown = b.len > 1 ? (char *)b.d : (free(b.d), strdup("/"));
    char *root = wpath("files"), *full = fmt("%s%s", root, b.len > 1 ? *shown : "");
    free(root);
    return full;
}

static int by_name(const void *a, const void *b) { return strcmp(*(char **)a, *(char **)b); }

static void list_dir(Session *s, const char *path) {
    char *shown = NULL, *full = resolve(path, &shown), *names[4096];
    DIR *d = s->files && full ? opendir(full) : NULL;
    Buf items = {0};
    int n = 0;
    for (struct dirent *e; d && (e = readdir(d)) && n < 4096;)
        if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) names[n++] = strdup(e->d_name);
    qsort(names, n, sizeof *names, by_name);
    for (int i = 0; i < n; i++) {
        char *p = fmt("%s/%s", full, names[i]);
        struct stat sb;
        int dir = !stat(p, &sb) && S_ISDIR(sb.st_mode);
        pack(&items, "sbl", names[i], dir, (int64_t)(dir ? 0 : sb.st_size));
        free(p); free(names[i]);
    }
    const char *err = !s->files ? "File access is not allowed on this computer" : d ? NULL : "No such folder";
    event(s, "isiro", 13, shown ? shown : path, n, &items, err);
    if (d) closedir(d);
    free(items.d); free(full); free(shown);
}

/* Copies a transfer's file in four steps, each followed by its progress. */
static void transfer(Session *s, Item *it) {
    const char *name = strrchr(it->a, '/') ? strrchr(it->a, '/') + 1 : it->a, *err = NULL;
    char *shown = NULL, *dst = NULL, *src = NULL, *folder;
    if (it->type == DOWN) {
        src = resolve(it->a, &shown);
        dst = strdup(it->b);
    } else {
        folder = resolve(it->b, &shown);
        src = strdup(it->a);
        dst = folder ? fmt("%s/%s", folder, name) : NULL;
        free(folder);
    }
    struct stat sb;
    FILE *in = NULL, *out = NULL;
    int64_t total = 0, done = 0;
    if (!s->files) err = "File access is not allowed on this computer";
    else if (!src || !dst || stat(src, &sb) || !S_ISREG(sb.st_mode) || !(in = fopen(src, "rb"))) err = "No such file";
    else if (it->type == UP && !it->overwrite && !access(dst, F_OK)) err = "A file of that name is already there";
    else if (!(out = fopen(dst, "wb"))) err = "Cannot write the file";
    else total = sb.st_size;
    RustBuffer rb;
    Buf b = {0};
    while (!err && done < total) {
        char chunk[65536];
        int64_t want = (total + 3) / 4, k;
        if (want > (int64_t)sizeof chunk) want = sizeof chunk;
        if (want > total - done) want = total - done;
        if ((k = fread(chunk, 1, want, in)) <= 0 || fwrite(chunk, 1, k, out) != (size_t)k) { err = "Read or write failed"; break; }
        done += k;
        pack(&b, "iisbol", 14, it->id, name, 0, (char *)NULL, done);
        pack(&b, "l", total);
        rb = rb_buf(&b);
        deliver(s, s->vt.on_event, rb);
    }
    if (in) fclose(in);
    if (out) fclose(out);
    pack(&b, "iisbol", 14, it->id, name, 1, err, done);
    pack(&b, "l", total);
    deliver(s, s->vt.on_event, rb_buf(&b));
    free(src); free(dst); free(shown);
}

/* ---- video: the world's video.h264 split into access units ---- */

static void load_video(Session *s) {
    char *path = wpath("video.h264");
    long n = 0;
    uint8_t *v = (uint8_t *)slurp(path, &n);
    free(path);
    free(s->video); free(s->au_at);
    s->video = v; s->au_at = NULL; s->nau = s->au = 0;
    int vcl = 0;
    for (long i = 0; v && i + 3 < n; i++) {
        if (v[i] || v[i + 1] || v[i + 2] != 1) continue;
        long start = i > 0 && !v[i - 1] ? i - 1 : i;
        int type = v[i + 3] & 31, first_mb = i + 4 < n && (v[i + 4] & 0x80);
        int slice = type == 1 || type == 5;
        if (!s->nau || (vcl && ((!slice && type >= 6 && type <= 9) || (slice && first_mb)))) {
            s->au_at = realloc(s->au_at, sizeof(long) * (s->nau + 2));
            s->au_at[s->nau++] = start;
            vcl = 0;
        }
        vcl |= slice;
        i += 2;
    }
    if (s->nau) s->au_at[s->nau] = n;
}

/* ---- sound: the world's audio.opus, packets each after a 2-byte big-endian length ---- */

static void load_audio(Session *s) {
    char *path = wpath("audio.opus");
    long n = 0, at = 0;
    uint8_t *a = (uint8_t *)slurp(path, &n);
    free(path);
    /* Only whole packets are sent; alen 0 means none. */
    while (a && at + 2 <= n && at + 2 + (a[at] << 8 | a[at + 1]) <= n) at += 2 + (a[at] << 8 | a[at + 1]);
    free(s->audio);
    s->audio = a; s->alen = at; s->apos = 0;
}

static void later(struct timespec *t, long ns) {
    t->tv_nsec += ns;
    while (t->tv_nsec >= 1000000000L) { t->tv_nsec -= 1000000000L; t->tv_sec++; }
}

static int before(const struct timespec *a, const struct timespec *b) {
    return a->tv_sec < b->tv_sec || (a->tv_sec == b->tv_sec && a->tv_nsec < b->tv_nsec);
}

static int passed(const struct timespec *t) {
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    return !before(&now, t);
}

/* ---- the session thread ---- */

static void destroy(Session *s) {
    for (Item *it = s->head, *next; it; it = next) { next = it->next; free(it->data.d); free(it->a); free(it->b); free(it); }
    for (int i = 0; i < s->nmarks; i++) { free(s->marks[i].author); free(s->marks[i].tool); free(s->marks[i].text); free(s->marks[i].pts); }
    for (int i = 0; i < s->nlines; i++) free(s->lines[i].text);
    free(s->marks); free(s->lines); free(s->input.d); free(s->video); free(s->au_at); free(s->audio);
    free(s->device); free(s->name); free(s->kind); free(s->peer);
    pthread_mutex_destroy(&s->mu); pthread_cond_destroy(&s->cv);
    free(s);
}

static void release(Session *s, int thread) {
    pthread_mutex_lock(&s->mu);
    if (thread) s->running = 0;
    int left = --s->refs;
    if (left == 1 && s->running) { s->stop = 1; pthread_cond_signal(&s->cv); }
    pthread_mutex_unlock(&s->mu);
    if (!left) destroy(s);
}

static void *run(void *arg) {
    Session *s = arg;
    pthread_mutex_lock(&s->mu);
    for (;;) {
        int video = 0, sound = 0;
        while (!s->head && !s->stop) {
            int v = s->fps > 0 && s->nau, a = s->sound && s->alen;
            if ((video = v && passed(&s->due)) || (sound = a && passed(&s->adue))) break;
            if (!v && !a) pthread_cond_wait(&s->cv, &s->mu);
            else pthread_cond_timedwait(&s->cv, &s->mu, !a || (v && before(&s->due, &s->adue)) ? &s->due : &s->adue);
        }
        Item *it = s->head;
        if (it) {
            if (!(s->head = it->next)) s->tail = NULL;
        } else if (s->stop) {
            break;
        }
        Buf b = {0};
        if (video) {
            long at = s->au_at[s->au], len = s->au_at[s->au + 1] - at;
            pack(&b, "ir", (int)len, &(Buf){ s->video + at, len, len });
            if (++s->au == s->nau) load_video(s);   /* plays again as the file now is, or stops */
            later(&s->due, 1000000000L / s->fps);
        } else if (sound) {
            long len = s->audio[s->apos] << 8 | s->audio[s->apos + 1];
            pack(&b, "bir", 1, (int)len, &(Buf){ s->audio + s->apos + 2, len, len });
            if ((s->apos += 2 + len) >= s->alen) load_audio(s);   /* as the video does */
            later(&s->adue, 20000000L);
        }
        pthread_mutex_unlock(&s->mu);
        if (!it) deliver(s, video ? s->vt.on_video : s->vt.on_audio, rb_buf(&b));
        else if (it->type == EV) deliver(s, s->vt.on_event, rb_buf(&it->data));
        else if (it->type == CLIP) deliver(s, s->vt.on_clipboard, rb_str(it->a));
        else transfer(s, it);
        if (it) { free(it->data.d); free(it->a); free(it->b); free(it); }
        pthread_mutex_lock(&s->mu);
    }
    pthread_mutex_unlock(&s->mu);
    s->vt.free(s->listener);
    release(s, 1);
    return NULL;
}

/* ---- connect ---- */

static char *fingerprint(const char *id) {
    uint64_t x = 1469598103934665603ULL;
    for (; *id; id++) x = (x ^ (unsigned char)*id) * 1099511628211ULL;
    char *f = malloc(24);
    for (int i = 0; i < 8; i++) sprintf(f + (i ? 3 * i - 1 : 0), i ? ":%02x" : "%02x", (unsigned)(x >> (56 - 8 * i)) & 255);
    return f;
}

/* Finds the target's computer and queues what it answers; s->mu is held. */
static void answer(Session *s, Core *core, RustBuffer target) {
    Rd r = rd_of(target);
    int tag = rd_i32(&r);
    char *server = NULL, *token = NULL, *device = NULL, *pass = NULL, *user = NULL, *mem, **t;
    if (tag == 2) {
        server = rd_str(&r); token = rd_str(&r);
        for (int i = 0; i < 3; i++) free(rd_str(&r));
        rd_u8(&r);
    }
    device = rd_str(&r);
    pass = tag == 1 ? rd_str(&r) : rd_opt(&r);
    char *path = wpath("computers");
    int n = table(path, C_N, &mem, &t);
    free(path);
    char **c = NULL;
    if (tag == 2 && !(user = token_user(core, server, token))) {
        event(s, "io", 15, "session expired: sign in again");
        goto done;
    }
    for (int i = 0; i < n && !c; i++) {
        char **x = t + i * C_N;
        if (tag == 1 ? !strcasecmp(x[C_ADDR], device) && *device
                     : (same_id(x[C_NUM], device) || (*x[C_TERM] && same_id(x[C_TERM], device))) &&
                           (tag != 2 || !strcmp(x[C_OWNER], user)))
            c = x;
    }
    s->terminal = c && tag != 1 && *c[C_TERM] && same_id(c[C_TERM], device);
    if (!c) {
        char *why = fmt(tag == 1 ? "Cannot reach %s" : "No computer %s", device);
        event(s, "io", 15, why);
        free(why);
    } else if (!yes(c[s->terminal ? C_TONLINE : C_ONLINE])) {
        char *why = fmt("%s is offline", c[C_NAME]);
        event(s, "io", 15, why);
        free(why);
    } else if (*c[C_PASS] && (!pass || strcmp(pass, c[C_PASS]))) {
        if (tag == 1) event(s, "io", 15, "Wrong password"); else event(s, "i", 8);
    } else {
        char *fp = fingerprint(c[C_NUM]);
        const char *level = *c[C_LEVEL] ? c[C_LEVEL] : "control";
        s->connected = 1;
        s->name = strdup(c[C_NAME]);
        s->kind = strdup(s->terminal ? (*c[C_TKIND] ? c[C_TKIND] : "terminal") : c[C_KIND]);
        s->files = !s->terminal && yes(c[C_FILES]);
        for (char *d = c[C_DISPLAYS]; *d && s->ndisp < 8; d += strcspn(d, ","), d += *d == ',')
            if (sscanf(d, "%dx%d", &s->dw[s->ndisp], &s->dh[s->ndisp]) == 2) s->ndisp++;
        if (!s->ndisp) { s->dw[0] = 1920; s->dh[0] = 1080; s->ndisp = 1; }
        int desktop = !strcmp(s->kind, "desktop");
        event(s, "is", 3, s->kind);
        event(s, "isssso", 1, s->name, c[C_OS], level, fp, (char *)NULL);
        if (s->terminal) {
            event(s, "i", 11);
        } else {
            if (desktop) event(s, "iiiii", 2, s->dw[0], s->dh[0], 0, s->ndisp);
            event(s, "ib", 9, s->files);
            if (desktop) event(s, "ib", 10, 0);
            if (*c[C_PEER]) {
                s->peer = strdup(c[C_PEER]);
                event(s, "iis", 7, s->control_id = ++s->next_id, s->peer);
            }
            char *cp = wpath("clipboard.txt"), *text = slurp(cp, NULL);
            if (text) { Item *it = calloc(1, sizeof *it); it->type = CLIP; it->a = text; push(s, it); }
            free(cp);
        }
        free(fp);
    }
done:
    free(server); free(token); free(device); free(pass); free(user); free(mem); free(t);
}

uint64_t uniffi_hv_mobile_fn_method_core_connect(uint64_t core, RustBuffer target, uint64_t listener, RustCallStatus *st) {
    (void)st;
    Session *s = calloc(1, sizeof *s);
    Core *c = (Core *)(uintptr_t)core;
    pthread_mutex_init(&s->mu, NULL);
    pthread_cond_init(&s->cv, NULL);
    s->refs = 2;
    s->running = 1;
    s->listener = listener;
    s->vt = listener_vt;
    s->device = strdup(c->device);
    s->rows = 24; s->cols = 80;
    pthread_mutex_lock(&s->mu);
    answer(s, c, target);
    pthread_mutex_unlock(&s->mu);
    rb_free(target);
    uniffi_hv_mobile_fn_free_core(core, st);
    pthread_t th;
    pthread_attr_t at;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    pthread_create(&th, &at, run, s);
    pthread_attr_destroy(&at);
    return (uint64_t)(uintptr_t)s;
}

uint64_t uniffi_hv_mobile_fn_clone_session(uint64_t h, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&S->mu);
    S->refs++;
    pthread_mutex_unlock(&S->mu);
    return h;
}

void uniffi_hv_mobile_fn_free_session(uint64_t h, RustCallStatus *st) { (void)st; release(S, 0); }

/* Each method gets a handle of its own (a clone) and releases it at the end. */
#define BEGIN(h) Session *s = S; pthread_mutex_lock(&s->mu);
#define END pthread_mutex_unlock(&s->mu); release(s, 0);
#define LIVE (s->connected && !s->closed)

/* ---- input ---- */

void uniffi_hv_mobile_fn_method_session_pointer_move(uint64_t h, float x, float y, RustCallStatus *st) {
    (void)st; BEGIN(h) if (LIVE) input_log("pointer_move %.3f %.3f", x, y); END
}

void uniffi_hv_mobile_fn_method_session_pointer_button(uint64_t h, RustBuffer button, int8_t down, RustCallStatus *st) {
    (void)st; char *b = arg_str(button);
    BEGIN(h) if (LIVE) input_log("pointer_button %s %s", b, down ? "true" : "false"); END
    free(b);
}

void uniffi_hv_mobile_fn_method_session_click(uint64_t h, float x, float y, RustBuffer button, RustCallStatus *st) {
    (void)st; char *b = arg_str(button);
    BEGIN(h) if (LIVE) input_log("click %.3f %.3f %s", x, y, b); END
    free(b);
}

void uniffi_hv_mobile_fn_method_session_scroll(uint64_t h, float dx, float dy, RustCallStatus *st) {
    (void)st; BEGIN(h) if (LIVE) input_log("scroll %.3f %.3f", dx, dy); END
}

void uniffi_hv_mobile_fn_method_session_key(uint64_t h, RustBuffer name, int8_t down, RustCallStatus *st) {
    (void)st; char *k = arg_str(name);
    BEGIN(h) if (LIVE) input_log("key %s %s", k, down ? "true" : "false"); END
    free(k);
}

/* The inputs that carry one text: the log line is the method's name and the text. */
#define TEXT_INPUT(fn) \
    void uniffi_hv_mobile_fn_method_session_##fn(uint64_t h, RustBuffer text, RustCallStatus *st) { \
        (void)st; char *t = arg_str(text); \
        BEGIN(h) if (LIVE) input_log(#fn " %s", t); END \
        free(t); \
    }
TEXT_INPUT(type_text)
TEXT_INPUT(set_clipboard)
TEXT_INPUT(chat)

#define PLAIN_INPUT(fn) \
    void uniffi_hv_mobile_fn_method_session_##fn(uint64_t h, RustCallStatus *st) { \
        (void)st; BEGIN(h) if (LIVE) input_log(#fn); END \
    }
PLAIN_INPUT(ctrl_alt_del)
PLAIN_INPUT(release_all)

void uniffi_hv_mobile_fn_method_session_select_display(uint64_t h, int32_t index, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE) {
        input_log("select_display %u", (unsigned)index);
        if ((unsigned)index < (unsigned)s->ndisp && !s->terminal) {
            s->display = index;
            event(s, "iiiii", 2, s->dw[index], s->dh[index], index, s->ndisp);
        }
    }
    END
}

void uniffi_hv_mobile_fn_method_session_set_skip_key_remaps(uint64_t h, int8_t skip, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE) { input_log("set_skip_key_remaps %s", skip ? "true" : "false"); event(s, "ib", 10, skip != 0); }
    END
}

/* Control: the peer who asked gets it when allowed, leaving this client to view; asking back
 * returns control to this client. */
void uniffi_hv_mobile_fn_method_session_answer_control(uint64_t h, int32_t id, int8_t allow, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE) {
        input_log("answer_control %u %s", (unsigned)id, allow ? "true" : "false");
        if ((uint32_t)id == s->control_id && s->control_id) {
            s->control_id = 0;
            if (allow) {
                char *note = fmt("%s has control", s->peer);
                event(s, "iso", 6, "view", note);
                free(note);
            }
        }
    }
    END
}

void uniffi_hv_mobile_fn_method_session_request_control(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE) { input_log("request_control"); event(s, "iso", 6, "control", (char *)NULL); }
    END
}

void uniffi_hv_mobile_fn_method_session_set_media(uint64_t h, int32_t fps, int32_t bitrate, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE) {
        input_log("set_media %u %u", (unsigned)fps, (unsigned)bitrate);
        s->fps = s->terminal ? 0 : fps;
        s->sound = !s->terminal && bitrate != 0;
        if (s->fps > 0) {
            if (!s->video) load_video(s);
            clock_gettime(CLOCK_REALTIME, &s->due);
        }
        if (s->sound) {
            if (!s->audio) load_audio(s);
            clock_gettime(CLOCK_REALTIME, &s->adue);
        }
        pthread_cond_signal(&s->cv);
    }
    END
}

void uniffi_hv_mobile_fn_method_session_request_keyframe(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE) { input_log("request_keyframe"); s->au = 0; }
    END
}

void uniffi_hv_mobile_fn_method_session_disconnect(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (!s->closed) { event(s, "io", 15, (char *)NULL); s->closed = 1; s->stop = 1; }
    END
}

/* ---- files ---- */

void uniffi_hv_mobile_fn_method_session_list_dir(uint64_t h, RustBuffer path, RustCallStatus *st) {
    (void)st; char *p = arg_str(path);
    BEGIN(h) if (LIVE) list_dir(s, p); END
    free(p);
}

static uint32_t job(uint64_t h, int type, RustBuffer a, RustBuffer b, int overwrite) {
    Item *it = calloc(1, sizeof *it);
    it->type = type; it->a = arg_str(a); it->b = arg_str(b); it->overwrite = overwrite;
    BEGIN(h)
    uint32_t id = it->id = ++s->next_id;
    push(s, it);
    END
    return id;
}

int32_t uniffi_hv_mobile_fn_method_session_download(uint64_t h, RustBuffer remote, RustBuffer local, RustCallStatus *st) {
    (void)st; return (int32_t)job(h, DOWN, remote, local, 0);
}

int32_t uniffi_hv_mobile_fn_method_session_upload(uint64_t h, RustBuffer local, RustBuffer folder, int8_t overwrite,
                                                  RustCallStatus *st) {
    (void)st; return (int32_t)job(h, UP, local, folder, overwrite);
}

/* ---- drawing ---- */

static void drop_mark(Session *s, int i) {
    Mark *m = &s->marks[i];
    free(m->author); free(m->tool); free(m->text); free(m->pts);
    memmove(m, m + 1, sizeof *m * (--s->nmarks - i));
}

int8_t uniffi_hv_mobile_fn_method_session_can_draw(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    int8_t yes_ = LIVE && !s->terminal && !strcmp(s->kind, "desktop");
    END
    return yes_;
}

/* The shape tools, sent as the dragged box's two corners (a triangle as its three points), are
 * kept as closed outlines: a rectangle's four corners, 48 points around the ellipse inscribed in
 * the box, or the triangle's three points, each followed by the first again. */
static float *outline(const char *tool, float *p, int *n) {
    int rect = !strcmp(tool, "rectangle"), tri = !strcmp(tool, "triangle");
    int k = (rect || !strcmp(tool, "ellipse")) && *n >= 4 ? (rect ? 5 : 49) : tri && *n >= 6 ? 4 : 0;
    if (!k) return p;
    float *o = malloc(sizeof(float) * 2 * k), ax = p[0], ay = p[1], bx = p[2], by = p[3];
    for (int i = 0; i < k; i++) {
        int j = i % (k - 1);
        float *q = o + 2 * i;
        double t = 2 * M_PI * j / (k - 1);
        if (rect) { q[0] = j == 1 || j == 2 ? bx : ax; q[1] = j >= 2 ? by : ay; }
        else if (tri) { q[0] = p[2 * j]; q[1] = p[2 * j + 1]; }
        else { q[0] = (ax + bx) / 2 + (bx - ax) / 2 * cos(t); q[1] = (ay + by) / 2 + (by - ay) / 2 * sin(t); }
    }
    free(p);
    *n = 2 * k;
    return o;
}

/* Id 0 starts a mark and returns its new id; the id of one of this client's marks updates it.
 * Smart shapes are not recognised here: other strokes stay as drawn. */
int64_t uniffi_hv_mobile_fn_method_session_draw(uint64_t h, int64_t id, RustBuffer tool, int32_t color, float width,
                                                int32_t display, RustBuffer points, RustBuffer text, int8_t finished,
                                                int8_t smart, float aspect, RustCallStatus *st) {
    (void)st; (void)finished; (void)smart; (void)aspect;
    Rd r = rd_of(points);
    int n = rd_i32(&r);
    if (n < 0 || n > (r.len - 4) / 4) n = 0;
    float *pts = malloc(sizeof(float) * (n + 1));
    for (int i = 0; i < n; i++) pts[i] = rd_f32(&r);
    rb_free(points);
    char *tl = arg_str(tool), *tx = arg_str(text);
    pts = outline(tl, pts, &n);
    BEGIN(h)
    Mark *m = NULL;
    for (int i = 0; i < s->nmarks && id; i++)
        if (s->marks[i].id == (uint64_t)id && !strcmp(s->marks[i].author, s->device)) m = &s->marks[i];
    if (m) {
        free(m->tool); free(m->text); free(m->pts);
    } else {
        s->marks = realloc(s->marks, sizeof *m * (s->nmarks + 1));
        m = &s->marks[s->nmarks++];
        m->id = ++s->next_mark;
        m->author = strdup(s->device);
    }
    m->tool = tl; m->text = tx; m->pts = pts; m->npts = n;
    m->color = color; m->width = width; m->display = display;
    id = (int64_t)m->id;
    END
    return id;
}

RustBuffer uniffi_hv_mobile_fn_method_session_drawing(uint64_t h, RustCallStatus *st) {
    (void)st;
    Buf b = {0};
    BEGIN(h)
    pack(&b, "i", s->nmarks);
    for (int i = 0; i < s->nmarks; i++) {
        Mark *m = &s->marks[i];
        pack(&b, "lssifii", (int64_t)m->id, m->author, m->tool, m->color, m->width, m->display, m->npts);
        for (int k = 0; k < m->npts; k++) pack(&b, "f", m->pts[k]);
        pack(&b, "s", m->text);
    }
    END
    return rb_buf(&b);
}

/* Distance from (px, py) to the segment a-b. */
static float seg(float px, float py, float ax, float ay, float bx, float by) {
    float dx = bx - ax, dy = by - ay, l = dx * dx + dy * dy, t = l > 0 ? ((px - ax) * dx + (py - ay) * dy) / l : 0;
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    dx = ax + t * dx - px; dy = ay + t * dy - py;
    return dx * dx + dy * dy;
}

/* Removes the mark on that display nearest to the point, if one passes within 3% of the height
 * (x is scaled by the aspect ratio so the radius is round on the screen). */
void uniffi_hv_mobile_fn_method_session_erase_at(uint64_t h, int32_t display, float x, float y, float aspect,
                                                 RustCallStatus *st) {
    (void)st; BEGIN(h)
    int best = -1;
    float bd = 0.03f * 0.03f;
    for (int i = 0; i < s->nmarks; i++) {
        Mark *m = &s->marks[i];
        if (m->display != (uint32_t)display) continue;
        for (int k = 0; k + 1 < m->npts; k += 2) {
            int e = k + 3 < m->npts ? k + 2 : k;
            float d = seg(x * aspect, y, m->pts[k] * aspect, m->pts[k + 1], m->pts[e] * aspect, m->pts[e + 1]);
            if (d <= bd) { bd = d; best = i; }
        }
    }
    if (best >= 0) drop_mark(s, best);
    END
}

void uniffi_hv_mobile_fn_method_session_undo_drawing(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    for (int i = s->nmarks - 1; i >= 0; i--)
        if (!strcmp(s->marks[i].author, s->device)) { drop_mark(s, i); break; }
    END
}

void uniffi_hv_mobile_fn_method_session_clear_my_drawing(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    for (int i = s->nmarks - 1; i >= 0; i--)
        if (!strcmp(s->marks[i].author, s->device)) drop_mark(s, i);
    END
}

void uniffi_hv_mobile_fn_method_session_clear_drawing(uint64_t h, RustCallStatus *st) {
    (void)st; BEGIN(h)
    while (s->nmarks) drop_mark(s, s->nmarks - 1);
    END
}

/* ---- the terminal: a line-echo shell ---- */

static void add_line(Session *s, char *text, int plen, int err) {
    if (s->nlines == 1000) { free(s->lines[0].text); memmove(s->lines, s->lines + 1, sizeof(Line) * --s->nlines); }
    s->lines = realloc(s->lines, sizeof(Line) * (s->nlines + 1));
    s->lines[s->nlines++] = (Line){ text, plen, err };
}

static void clear_lines(Session *s) {
    while (s->nlines) free(s->lines[--s->nlines].text);
}

static char *typed(Session *s) { return fmt("$ %.*s", (int)s->input.len, s->input.d ? (char *)s->input.d : ""); }

static void run_line(Session *s) {
    char *line = typed(s), *cmd = line + 2;
    add_line(s, line, 2, 0);
    s->input.len = 0;
    while (*cmd == ' ') cmd++;
    size_t w = strcspn(cmd, " ");
    const char *rest = cmd[w] ? cmd + w + 1 : "";
    if (!w) return;
    if (w == 4 && !strncmp(cmd, "echo", 4)) add_line(s, strdup(rest), 0, 0);
    else if (w == 5 && !strncmp(cmd, "clear", 5)) clear_lines(s);
    else if (w == 4 && !strncmp(cmd, "exit", 4)) { s->exited = 1; event(s, "ibi", 12, 1, atoi(rest)); }
    else add_line(s, fmt("sh: %.*s: command not found", (int)w, cmd), 0, 1);
}

static void term_key(Session *s, const char *k) {
    if (s->exited) return;
    if (!strcasecmp(k, "Enter") || !strcasecmp(k, "Return")) run_line(s);
    else if (!strcasecmp(k, "Backspace")) {
        while (s->input.len && (s->input.d[--s->input.len] & 0xC0) == 0x80) {}
    } else if (!strcasecmp(k, "Ctrl+c")) {
        char *l = typed(s);
        add_line(s, fmt("%s^C", l), 2, 0);
        free(l);
        s->input.len = 0;
    } else if (!strcasecmp(k, "Ctrl+d") && !s->input.len) {
        s->exited = 1;
        event(s, "ibi", 12, 1, 0);
    } else if (!strcasecmp(k, "Ctrl+l")) clear_lines(s);
}

void uniffi_hv_mobile_fn_method_session_terminal_key(uint64_t h, RustBuffer name, RustCallStatus *st) {
    (void)st; char *k = arg_str(name);
    BEGIN(h)
    if (LIVE && s->terminal) { input_log("terminal_key %s", k); term_key(s, k); s->scroll = 0; event(s, "i", 11); }
    END
    free(k);
}

/* Text typed into the shell: Return/Enter runs the line, DEL/BS erase, ^C ^D ^L as keys, escape
 * sequences are skipped. */
void uniffi_hv_mobile_fn_method_session_terminal_input(uint64_t h, RustBuffer text, RustCallStatus *st) {
    (void)st; char *t = arg_str(text);
    BEGIN(h)
    if (LIVE && s->terminal) {
        input_log("terminal_input %s", t);
        for (unsigned char *p = (unsigned char *)t; *p && !s->exited; p++) {
            if (*p == '\r' || *p == '\n') { term_key(s, "Enter"); p += *p == '\r' && p[1] == '\n'; }
            else if (*p == 127 || *p == 8) term_key(s, "Backspace");
            else if (*p == 3) term_key(s, "Ctrl+c");
            else if (*p == 4) term_key(s, "Ctrl+d");
            else if (*p == 12) term_key(s, "Ctrl+l");
            else if (*p == 27 && p[1] == '[') { for (p += 2; *p && (*p < 0x40 || *p > 0x7e); p++) {} if (!*p) break; }
            else if (*p >= 0x20) put(&s->input, p, 1);
        }
        s->scroll = 0;
        event(s, "i", 11);
    }
    END
    free(t);
}

void uniffi_hv_mobile_fn_method_session_terminal_resize(uint64_t h, int16_t cols, int16_t rows, RustCallStatus *st) {
    (void)st; BEGIN(h)
    if (LIVE && s->terminal && cols && rows) {
        input_log("terminal_resize %u %u", (uint16_t)cols, (uint16_t)rows);
        s->cols = (uint16_t)cols; s->rows = (uint16_t)rows;
        event(s, "i", 11);
    }
    END
}

/* Positive lines scroll back into the history, negative towards the newest line. */
void uniffi_hv_mobile_fn_method_session_terminal_scroll(uint64_t h, int32_t lines, RustCallStatus *st) {
    (void)st; BEGIN(h)
    s->scroll = s->scroll + lines < 0 ? 0 : s->scroll + lines;
    if (LIVE && s->terminal) event(s, "i", 11);
    END
}

enum { FG = 0xD0D0D0, RED = 0xEF5350, GREEN = 0x66BB6A, BG = 0x000000 };

static size_t chars_to_bytes(const char *t, int chars) {
    size_t i = 0;
    for (; t[i] && chars > 0; chars--) for (i++; (t[i] & 0xC0) == 0x80; i++) {}
    return i;
}

/* The screen: the last rows of the history wrapped at cols, the typed line last. */
RustBuffer uniffi_hv_mobile_fn_method_session_terminal_screen(uint64_t h, RustCallStatus *st) {
    (void)st;
    Buf out = {0}, *vis = NULL;
    BEGIN(h)
    int nvis = 0, col = 0, n = s->nlines + !s->exited;
    for (int i = 0; i < n; i++) {
        Line l = i < s->nlines ? s->lines[i] : (Line){ typed(s), 2, 0 };
        int len = 0;
        for (char *c = l.text; *c; c++) len += (*c & 0xC0) != 0x80;
        for (int a = 0; a < len || (!a && !len); a += s->cols) {
            int b = a + s->cols < len ? a + s->cols : len, runs = (a < l.plen) + (b > l.plen && b > a);
            vis = realloc(vis, sizeof(Buf) * (nvis + 1));
            Buf *row = &vis[nvis++];
            *row = (Buf){0};
            pack(row, "i", runs);
            for (int k = 0; k < 2; k++) {
                int ra = k ? (a > l.plen ? a : l.plen) : a, rb = k ? b : (b < l.plen ? b : l.plen);
                if (ra >= rb) continue;
                size_t ba = chars_to_bytes(l.text, ra), bb = chars_to_bytes(l.text, rb);
                char *part = fmt("%.*s", (int)(bb - ba), l.text + ba);
                pack(row, "siibb", part, k ? (l.err ? RED : FG) : GREEN, BG, !k, 0);
                free(part);
            }
            col = b - a;
        }
        if (i >= s->nlines) free(l.text);
    }
    int max = nvis > s->rows ? nvis - s->rows : 0;
    if (s->scroll > max) s->scroll = max;
    int first = nvis - s->rows - s->scroll > 0 ? nvis - s->rows - s->scroll : 0;
    pack(&out, "hhi", s->rows, s->cols, s->rows);
    for (int i = first; i < first + s->rows; i++) {
        if (i < nvis) pack(&out, "r", &vis[i]); else pack(&out, "i", 0);
    }
    int crow = nvis - 1 - first;
    pack(&out, "hhbi", crow < s->rows ? crow : s->rows - 1, col < s->cols ? col : s->cols - 1,
         !s->exited && !s->scroll && crow < s->rows, s->scroll);
    for (int i = 0; i < nvis; i++) free(vis[i].d);
    free(vis);
    END
    return rb_buf(&out);
}
