/* Shared parts of the stand-in for the app's native core (see hv_mobile.c). */
#ifndef HV_H
#define HV_H

#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>

/* The UniFFI structs as the Kotlin bindings lay them out. */
typedef struct { int64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;

/* The callback tables the bindings register. */
typedef void (*FreeFn)(uint64_t handle);
typedef uint64_t (*CloneFn)(uint64_t handle);
typedef void (*MethodFn)(uint64_t handle, RustBuffer arg, void *out, RustCallStatus *st);
typedef struct { FreeFn free; CloneFn clone; MethodFn on_event, on_video, on_audio, on_clipboard; } ListenerVT;
typedef struct { FreeFn free; CloneFn clone; MethodFn open; } OpenerVT;
extern ListenerVT listener_vt;

/* A growing byte buffer for the wire format, and a reader of it. */
typedef struct { uint8_t *d; int64_t len, cap; } Buf;
typedef struct { const uint8_t *p; int64_t len, pos; } Rd;

/* Appends values in the wire format: b bool, h u16, i i32/u32, l i64/u64 (pass int64_t),
 * f f32 (pass a float/double), s string, o optional string (NULL = none), r a Buf* as is. */
void put(Buf *b, const void *p, int64_t n);
void pack(Buf *b, const char *fmt, ...);
void vpack(Buf *b, const char *fmt, va_list ap);
RustBuffer rb_buf(Buf *b);
RustBuffer rb_str(const char *s);
void rb_free(RustBuffer b);
char *arg_str(RustBuffer b);
Rd rd_of(RustBuffer b);
int rd_u8(Rd *r);
int32_t rd_i32(Rd *r);
float rd_f32(Rd *r);
char *rd_str(Rd *r);
char *rd_opt(Rd *r);
void fail(RustCallStatus *st, const char *fmt, ...);

/* The world: files in the folder named by HV_MOBILE_WORLD. */
char *wpath(const char *name);
char *slurp(const char *path, long *n);
int table(const char *path, int nf, char **mem, char ***cells);
void input_log(const char *fmt, ...);
int yes(const char *s);
int same_id(const char *a, const char *b);
int same_server(const char *a, const char *b);
char *fmt(const char *f, ...);

/* computers: one line per computer, these fields separated by '|'. */
enum { C_OWNER, C_ID, C_NUM, C_NAME, C_OS, C_ONLINE, C_KIND, C_GROUP, C_LEVEL, C_ALLOW, C_TERM,
       C_TONLINE, C_TKIND, C_FILES, C_VERSION, C_ADDR, C_PASS, C_PEER, C_DISPLAYS, C_N };

typedef struct { int refs; char *dir, *device; } Core;
char *token_user(Core *c, const char *server, const char *token);
void uniffi_hv_mobile_fn_free_core(uint64_t h, RustCallStatus *st);

#endif
