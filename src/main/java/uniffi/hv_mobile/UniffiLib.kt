/*
 * Every native entry point of the hv_mobile library is declared here as a Kotlin external, and all
 * of them are bound when this object is first touched. Setup follows a fixed order: the contract
 * check, then name-based binding, then registration of the SessionListener and UrlOpener callback
 * tables. Object methods take their receiver handle first, as ptr. Strings, paths and other
 * structured values travel as RustBuffer.ByValue, and flags such as allow, down and overwrite
 * travel as Byte. Most calls end with a UniffiRustCallStatus that the native side fills in, and
 * callers read it before trusting the result; the future functions split one call into poll,
 * complete and free steps instead.
 */
package uniffi.hv_mobile

import com.sun.jna.Native

// JNA bindings for the hv_mobile native library.
// `Native.register()` binds the external functions below and the callback
// interfaces then hand their vtables to the native side.
internal object UniffiLib {
    /**
     * This block runs once, through JVM class initialization, on the first access from any thread.
     * If it throws, the object stays unusable: the first access fails with
     * ExceptionInInitializerError and later accesses fail with NoClassDefFoundError.
     */
    init {
        // The contract version and checksums are checked first, so a wrong library is refused
        // before anything here is bound.
        uniffiEnsureInitialized()
        // Native.register looks up each external fun below by its exact name in the library that
        // findLibraryName locates. A renamed function therefore no longer matches a symbol. A
        // reordered or retyped parameter list still compiles but passes arguments into the wrong
        // native slots.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "hv_mobile"))
        // These registrations run only after binding, so any external call they make through this
        // object is already linked.
        uniffiCallbackInterfaceSessionListener.register(this)
        uniffiCallbackInterfaceUrlOpener.register(this)
    }

    /**
     * The cleaner is built lazily on first access, and Kotlin's default synchronized lazy makes
     * concurrent first readers share one instance.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    // Touching this object runs the registration in `init`.
    internal fun ensureInitialized() {
    }

    // rustbuffer_
    external fun ffi_hv_mobile_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The ForeignBytes struct goes by value, and the result is a new native buffer that must later
     * reach rustbuffer_free.
     */
    external fun ffi_hv_mobile_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The buffer goes by value. Once it has been freed, its data must not be read or passed to any
     * call here again, and that includes a second free.
     */
    external fun ffi_hv_mobile_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The caller keeps the returned buffer in place of the argument, because growing by additional
     * bytes may move its storage.
     */
    external fun ffi_hv_mobile_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    // method_sessionlistener_

    external fun uniffi_hv_mobile_fn_method_sessionlistener_on_event(
        `ptr`: Long,
        `event`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Each listener entry point takes the listener handle as ptr and one RustBuffer payload, such
     * as the opus data here. The order in this file (event, audio, clipboard, video) differs from
     * the vtable's field order, which puts onVideo before onAudio.
     */
    external fun uniffi_hv_mobile_fn_method_sessionlistener_on_audio(
        `ptr`: Long,
        `opus`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_sessionlistener_on_clipboard(
        `ptr`: Long,
        `text`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_sessionlistener_on_video(
        `ptr`: Long,
        `data`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    // method_session_

    external fun uniffi_hv_mobile_fn_method_session_answer_control(
        `ptr`: Long,
        `id`: Int,
        `allow`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The Boolean answer crosses as a Byte, the same way answer_control's allow flag does.
     */
    external fun uniffi_hv_mobile_fn_method_session_can_draw(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    external fun uniffi_hv_mobile_fn_method_session_chat(
        `ptr`: Long,
        `text`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_clear_drawing(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_clear_my_drawing(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The coordinates are plain Floats, but button is a RustBuffer, so the button value must be
     * lowered into a buffer first. pointer_move, by contrast, takes only the two Floats.
     */
    external fun uniffi_hv_mobile_fn_method_session_click(
        `ptr`: Long,
        `x`: Float,
        `y`: Float,
        `button`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_ctrl_alt_del(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_disconnect(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Like upload, download returns an Int. Its paths come remote first, then local, while upload
     * takes local first; swapping them still compiles.
     */
    external fun uniffi_hv_mobile_fn_method_session_download(
        `ptr`: Long,
        `remotePath`: RustBuffer.ByValue,
        `localPath`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    /**
     * This is the widest call here. id goes in as a Long and a Long comes back, points and text
     * each travel as a RustBuffer, and finished and smart are Byte flags. Every argument is
     * positional, so swapping width and aspect, which are both Float, would compile and still send
     * wrong values.
     */
    external fun uniffi_hv_mobile_fn_method_session_draw(
        `ptr`: Long,
        `id`: Long,
        `tool`: RustBuffer.ByValue,
        `color`: Int,
        `width`: Float,
        `display`: Int,
        `points`: RustBuffer.ByValue,
        `text`: RustBuffer.ByValue,
        `finished`: Byte,
        `smart`: Byte,
        `aspect`: Float,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * The result is a RustBuffer that the caller lifts and then frees, as with the other
     * RustBuffer.ByValue returns in this object.
     */
    external fun uniffi_hv_mobile_fn_method_session_drawing(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    external fun uniffi_hv_mobile_fn_method_session_erase_at(
        `ptr`: Long,
        `display`: Int,
        `x`: Float,
        `y`: Float,
        `aspect`: Float,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_key(
        `ptr`: Long,
        `name`: RustBuffer.ByValue,
        `down`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_list_dir(
        `ptr`: Long,
        `path`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_pointer_button(
        `ptr`: Long,
        `button`: RustBuffer.ByValue,
        `down`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_pointer_move(
        `ptr`: Long,
        `x`: Float,
        `y`: Float,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_release_all(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_request_control(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_request_keyframe(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_scroll(
        `ptr`: Long,
        `dx`: Float,
        `dy`: Float,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_select_display(
        `ptr`: Long,
        `index`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_set_clipboard(
        `ptr`: Long,
        `text`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_set_media(
        `ptr`: Long,
        `maxFps`: Int,
        `audioBitrate`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_set_skip_key_remaps(
        `ptr`: Long,
        `skip`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_terminal_input(
        `ptr`: Long,
        `text`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_terminal_key(
        `ptr`: Long,
        `name`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Both sizes are 16-bit, so an Int size must be narrowed before the call. For example,
     * 40000.toShort() gives -25536.
     */
    external fun uniffi_hv_mobile_fn_method_session_terminal_resize(
        `ptr`: Long,
        `cols`: Short,
        `rows`: Short,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The screen contents come back in a RustBuffer, which needs the same lift-then-free handling
     * as drawing.
     */
    external fun uniffi_hv_mobile_fn_method_session_terminal_screen(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    external fun uniffi_hv_mobile_fn_method_session_terminal_scroll(
        `ptr`: Long,
        `lines`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_type_text(
        `ptr`: Long,
        `text`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_session_undo_drawing(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * overwrite crosses as a Byte and is the last argument before the status.
     */
    external fun uniffi_hv_mobile_fn_method_session_upload(
        `ptr`: Long,
        `localPath`: RustBuffer.ByValue,
        `remoteFolder`: RustBuffer.ByValue,
        `overwrite`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    // method_urlopener_

    external fun uniffi_hv_mobile_fn_method_urlopener_open(
        `ptr`: Long,
        `url`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    // func_remote_join
    external fun uniffi_hv_mobile_fn_func_remote_join(
        `dir`: RustBuffer.ByValue,
        `name`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    // func_remote_parent
    external fun uniffi_hv_mobile_fn_func_remote_parent(
        `path`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    // method_core_

    external fun uniffi_hv_mobile_fn_method_core_browser_login(
        `ptr`: Long,
        `server`: RustBuffer.ByValue,
        `opener`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Core methods also take the Core handle first as ptr. version needs nothing more and answers
     * in a RustBuffer.
     */
    external fun uniffi_hv_mobile_fn_method_core_version(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    external fun uniffi_hv_mobile_fn_method_core_public_relay(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The four credentials go as separate RustBuffers in this exact order. Callers that swap two
     * adjacent String arguments still compile.
     */
    external fun uniffi_hv_mobile_fn_method_core_login(
        `ptr`: Long,
        `server`: RustBuffer.ByValue,
        `username`: RustBuffer.ByValue,
        `password`: RustBuffer.ByValue,
        `totp`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    external fun uniffi_hv_mobile_fn_method_core_logout(
        `ptr`: Long,
        `account`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_method_core_computers(
        `ptr`: Long,
        `account`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Unlike logout, this call returns a RustBuffer rather than Unit, so callers must lift and
     * free the result; restart is a Byte flag.
     */
    external fun uniffi_hv_mobile_fn_method_core_power(
        `ptr`: Long,
        `account`: RustBuffer.ByValue,
        `computer`: RustBuffer.ByValue,
        `restart`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The listener goes in as a Long handle, as the opener does in browser_login, and the result
     * is another Long handle rather than a buffer.
     */
    external fun uniffi_hv_mobile_fn_method_core_connect(
        `ptr`: Long,
        `target`: RustBuffer.ByValue,
        `listener`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    // constructor_core_new
    external fun uniffi_hv_mobile_fn_constructor_core_new(
        `dataDir`: RustBuffer.ByValue,
        `deviceName`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    // object_free
    external fun uniffi_hv_mobile_fn_free_core(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * clone returns a second Long handle to the same Core, so each handle, whether from the
     * constructor or from clone, is paired with its own free_core call.
     */
    external fun uniffi_hv_mobile_fn_clone_core(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * Session handles use the same free and clone pairing as Core.
     */
    external fun uniffi_hv_mobile_fn_free_session(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_clone_session(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    // callback handlers
    external fun uniffi_hv_mobile_fn_free_sessionlistener(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Listener and opener handles have the same free and clone pair as Core and Session.
     */
    external fun uniffi_hv_mobile_fn_clone_sessionlistener(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * Because the parameter is not ByValue, JNA passes a pointer to the Structure's native memory.
     * That memory must therefore stay reachable for as long as the native side may read it.
     */
    external fun uniffi_hv_mobile_fn_init_callback_vtable_sessionlistener(
        `vtable`: UniffiVTableCallbackInterfaceSessionListener,
    ): Unit

    external fun uniffi_hv_mobile_fn_free_urlopener(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    external fun uniffi_hv_mobile_fn_clone_urlopener(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * The UrlOpener table is passed by pointer in the same way, so the same reachability rule
     * applies to it.
     */
    external fun uniffi_hv_mobile_fn_init_callback_vtable_urlopener(
        `vtable`: UniffiVTableCallbackInterfaceUrlOpener,
    ): Unit

    // futures

    external fun ffi_hv_mobile_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    /**
     * Like poll and free, cancel takes only the handle and no status, so it cannot report a
     * failure back.
     */
    external fun ffi_hv_mobile_rust_future_cancel_u8(`handle`: Long): Unit

    /**
     * After free, the handle must not be polled, completed or cancelled again.
     */
    external fun ffi_hv_mobile_rust_future_free_u8(`handle`: Long): Unit

    /**
     * A future is used in order: poll, then complete once, then free. poll hands over callback and
     * callbackData, and the callback later receives that data together with a poll result.
     * complete returns the value and fills the status.
     */
    external fun ffi_hv_mobile_rust_future_complete_u8(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_hv_mobile_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_i8(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_i8(`handle`: Long): Unit

    /**
     * The i8 result returns as a Byte, while the u8 and u16 variants come back as Int. Callers
     * must expect the Kotlin type, not the type named in the suffix.
     */
    external fun ffi_hv_mobile_rust_future_complete_i8(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Byte

    external fun ffi_hv_mobile_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_u16(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_u16(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_complete_u16(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_hv_mobile_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_i16(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_i16(`handle`: Long): Unit

    /**
     * The i16 result returns as a Short.
     */
    external fun ffi_hv_mobile_rust_future_complete_i16(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Short

    external fun ffi_hv_mobile_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_u32(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_u32(`handle`: Long): Unit

    /**
     * A u32 result lands in an Int, so values above Int.MAX_VALUE read as negative. For example,
     * 3000000000 arrives as -1294967296, and toUInt() recovers it.
     */
    external fun ffi_hv_mobile_rust_future_complete_u32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_hv_mobile_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_i32(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_i32(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_complete_i32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_hv_mobile_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_u64(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_u64(`handle`: Long): Unit

    /**
     * A u64 result likewise lands in a Long: 2^63 reads as Long.MIN_VALUE until toULong() is
     * applied.
     */
    external fun ffi_hv_mobile_rust_future_complete_u64(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun ffi_hv_mobile_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_i64(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_i64(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_complete_i64(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun ffi_hv_mobile_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_f32(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_f32(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_complete_f32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Float

    external fun ffi_hv_mobile_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_f64(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_f64(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_complete_f64(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Double

    external fun ffi_hv_mobile_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_rust_buffer(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_rust_buffer(`handle`: Long): Unit

    /**
     * The buffer returned by complete belongs to the caller, who lifts it and then passes it to
     * rustbuffer_free.
     */
    external fun ffi_hv_mobile_rust_future_complete_rust_buffer(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun ffi_hv_mobile_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_hv_mobile_rust_future_cancel_void(`handle`: Long): Unit

    external fun ffi_hv_mobile_rust_future_free_void(`handle`: Long): Unit

    /**
     * complete returns nothing for void futures, so only the status it fills tells success from
     * error.
     */
    external fun ffi_hv_mobile_rust_future_complete_void(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Unit

}
