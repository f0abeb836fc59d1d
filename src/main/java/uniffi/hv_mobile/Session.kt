/*
 * Wraps a native session handle so that each Kotlin method forwards to a matching native function
 * in UniffiLib. Every method runs inside callWithHandle, which raises a shared call counter, hands
 * the native function a cloned handle, lowers the arguments with the FfiConverter types, checks
 * the returned status and lowers the counter again. Results are then lifted back into Kotlin
 * types. The counter starts at 1 for the owner; destroy or close gives that count back. Whichever
 * decrement reaches zero, the end of a call or destroy, runs the registered cleaner, whose action
 * frees the native session.
 */
package uniffi.hv_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A Session is built in one of two ways. The handle constructor owns a live native object and
 * registers it for freeing. The NoHandle constructor makes an instance with handle 0 and no
 * cleaner, so none of the free paths touch native memory.
 */
open class Session: Disposable, AutoCloseable, SessionInterface
{

    companion object

    // A value of 0 marks a NoHandle instance: uniffiCloneHandle throws for it, and
    // UniffiCleanAction returns early for it.
    protected val handle: Long
    // Null only for NoHandle instances, so every cleanable?.clean() call on them does nothing.
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // The counter holds the owner's single count plus one per call in flight; zero means the
    // object is destroyed and freed. Example: idle is 1, and one call running makes it 2. If
    // destroy runs during that call, the count drops to 1, and the call's finally block takes it
    // to 0 and frees the session.
    private val callCounter: AtomicLong = AtomicLong(1)

    // Reports only that destroy has been requested. The native object may still be alive while
    // earlier calls finish, because freeing waits for the counter to reach zero.
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // Constructor for objects that are built with a handle.
    // The withHandle parameter is only a marker and is not used.
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds just the handle value, not the Session. The returned Cleanable is
        // what clean() runs once the counter reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Builds a fake instance without a native handle; nothing is freed for it.
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    // Every native method goes through here, so the counter can never reach zero while a call is
    // using the handle. The lambda's return value passes straight through, and any exception from
    // the block still reaches the finally decrement.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Increment the callCounter with a compare-and-set loop so the handle stays alive during the call
        do {
            // The value is read and checked, and the loop repeats if another thread changes the
            // counter before compareAndSet. A count of 0 fails the first check with
            // IllegalStateException, so calls after the final free are refused rather than sent to
            // the native side.
            val c = callCounter.get()
            check(c != 0L) {
                "${this.javaClass.simpleName} object has already been destroyed"
            }
            // This stops c + 1 from wrapping to a negative number, which would break the zero test
            // that decides when to free.
            check(c != Long.MAX_VALUE) {
                "${this.javaClass.simpleName} call counter would overflow"
            }
        } while (!callCounter.compareAndSet(c, c + 1L))

        // Call the FFI function
        try {
            // The block gets a fresh handle from uniffiCloneHandle rather than the stored one. The
            // clone happens inside try, so if it throws (NoHandle or a failed status), the finally
            // block still gives back the count taken above.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Frees the native session once the object is cleaned.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Returns early for handle 0, so NoHandle instances never call the native free.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val _status = UniffiRustCallStatus()
            // The status is written by the native free and then passed to the null error handler.
            // Run receives nothing back from the free.
            UniffiLib.uniffi_hv_mobile_fn_free_session(handle, _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    // Works on the stored handle without touching the call counter. Each successful call returns
    // the clone handle produced by the native side.
    fun uniffiCloneHandle(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val _status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_hv_mobile_fn_clone_session(this.handle, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return clonedHandle
    }

    /**
     * Destroy this object
     */
    override fun destroy() {
        // The flag lets only the first destroy give back the owner's count. Later calls to destroy
        // or close change nothing, so the counter cannot be pushed below the calls still in
        // flight.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // Reaches zero here only when no call is in flight. Otherwise the last call to finish
            // frees the session from the finally block in callWithHandle.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Synchronized serializes close calls on this instance. destroy itself relies only on the
    // atomic flag and counter, so calling it directly needs no lock.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun answerControl(id: kotlin.UInt, allow: kotlin.Boolean) {
        // Methods with no result follow this shape: a new status object for each call, the native
        // call on the cloned handle, then a status check inside callWithHandle so a failure is
        // raised before the counter is lowered.
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_answer_control(
                it,
                FfiConverterUInt.lower(id), FfiConverterBoolean.lower(allow),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    // The raw result is returned out of callWithHandle, and FfiConverterBoolean.lift runs after
    // the counter has already been lowered.
    override fun canDraw(): kotlin.Boolean =
        FfiConverterBoolean.lift(
            callWithHandle {
                val _status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_hv_mobile_fn_method_session_can_draw(
                    it, _status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                result
            })

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun chat(text: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_chat(
                it,
                FfiConverterString.lower(text),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun clearDrawing() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_clear_drawing(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun clearMyDrawing() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_clear_my_drawing(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun click(x: kotlin.Float, y: kotlin.Float, button: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_click(
                it,
                FfiConverterFloat.lower(x), FfiConverterFloat.lower(y), FfiConverterString.lower(button),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun ctrlAltDel() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_ctrl_alt_del(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun disconnect() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_disconnect(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun download(remotePath: kotlin.String, localPath: kotlin.String): kotlin.UInt {
        // The native function returns a raw value that FfiConverterUInt.lift turns into a UInt
        // after the call has released its count.
        return callWithHandle {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_hv_mobile_fn_method_session_download(
                it,
                FfiConverterString.lower(remotePath),
                FfiConverterString.lower(localPath),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            result
        }.let { v ->
            FfiConverterUInt.lift(v)
        }
    }

    // Ten arguments are lowered in the order the native function expects. The list of points goes
    // through FfiConverterSequenceFloat, and the raw result is lifted to a ULong once
    // callWithHandle returns.
    @kotlin.Suppress("ConvertToStringTemplate")
    override fun draw(id: kotlin.ULong, tool: kotlin.String, color: kotlin.UInt, width: kotlin.Float, display: kotlin.UInt, points: List<kotlin.Float>, text: kotlin.String, finished: kotlin.Boolean, smart: kotlin.Boolean, aspect: kotlin.Float): kotlin.ULong {
        return callWithHandle {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_hv_mobile_fn_method_session_draw(
                it,
                FfiConverterULong.lower(id),
                FfiConverterString.lower(tool),
                FfiConverterUInt.lower(color),
                FfiConverterFloat.lower(width),
                FfiConverterUInt.lower(display),
                FfiConverterSequenceFloat.lower(points),
                FfiConverterString.lower(text),
                FfiConverterBoolean.lower(finished),
                FfiConverterBoolean.lower(smart),
                FfiConverterFloat.lower(aspect),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            result
        }.let { v ->
            FfiConverterULong.lift(v)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun drawing(): List<DrawnMark> =
        callWithHandle {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_hv_mobile_fn_method_session_drawing(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            result
        }.let {
            FfiConverterSequenceTypeDrawnMark.lift(it)
        }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun eraseAt(display: kotlin.UInt, x: kotlin.Float, y: kotlin.Float, aspect: kotlin.Float) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_erase_at(
                it,
                FfiConverterUInt.lower(display), FfiConverterFloat.lower(x), FfiConverterFloat.lower(y), FfiConverterFloat.lower(aspect),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    // Uses HumbleException.ErrorHandler rather than the null handler, so a native error here can
    // surface as HumbleException. The @Throws annotation declares it for Java callers.
    @kotlin.Throws(HumbleException::class)@kotlin.Suppress("ConvertToStringTemplate")
    override fun key(name: kotlin.String, down: kotlin.Boolean) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_key(
                it,
                FfiConverterString.lower(name), FfiConverterBoolean.lower(down),
                _status
            )
            uniffiCheckCallStatus(HumbleException.ErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun listDir(path: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_list_dir(
                it,
                FfiConverterString.lower(path),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun pointerButton(button: kotlin.String, down: kotlin.Boolean) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_pointer_button(
                it,
                FfiConverterString.lower(button), FfiConverterBoolean.lower(down),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun pointerMove(x: kotlin.Float, y: kotlin.Float) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_pointer_move(
                it,
                FfiConverterFloat.lower(x), FfiConverterFloat.lower(y),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun releaseAll() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_release_all(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun requestControl() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_request_control(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun requestKeyframe() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_request_keyframe(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun scroll(dx: kotlin.Float, dy: kotlin.Float) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_scroll(
                it,
                FfiConverterFloat.lower(dx), FfiConverterFloat.lower(dy),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun selectDisplay(index: kotlin.UInt) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_select_display(
                it,
                FfiConverterUInt.lower(index),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun setClipboard(text: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_set_clipboard(
                it,
                FfiConverterString.lower(text),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun setMedia(maxFps: kotlin.UInt, audioBitrate: kotlin.UInt) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_set_media(
                it,
                FfiConverterUInt.lower(maxFps), FfiConverterUInt.lower(audioBitrate),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun setSkipKeyRemaps(skip: kotlin.Boolean) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_set_skip_key_remaps(
                it,
                FfiConverterBoolean.lower(skip),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun terminalInput(text: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_terminal_input(
                it,
                FfiConverterString.lower(text),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    // Like key, this checks the status with HumbleException.ErrorHandler, so a native error can be
    // raised as HumbleException. Every other method here uses the null handler.
    @kotlin.Throws(HumbleException::class)@kotlin.Suppress("ConvertToStringTemplate")
    override fun terminalKey(name: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_terminal_key(
                it,
                FfiConverterString.lower(name),
                _status
            )
            uniffiCheckCallStatus(HumbleException.ErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun terminalResize(cols: kotlin.UShort, rows: kotlin.UShort) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_terminal_resize(
                it,
                FfiConverterUShort.lower(cols), FfiConverterUShort.lower(rows),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun terminalScreen(): TermScreen =
        callWithHandle {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_hv_mobile_fn_method_session_terminal_screen(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            result
        }.let {
            FfiConverterTypeTermScreen.lift(it)
        }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun terminalScroll(lines: kotlin.Int) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_terminal_scroll(
                it,
                FfiConverterInt.lower(lines),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun typeText(text: kotlin.String) {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_type_text(
                it,
                FfiConverterString.lower(text),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun undoDrawing() {
        callWithHandle {
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_session_undo_drawing(
                it,
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    @kotlin.Suppress("ConvertToStringTemplate")
    override fun upload(localPath: kotlin.String, remoteFolder: kotlin.String, overwrite: kotlin.Boolean): kotlin.UInt {
        // The overwrite flag is lowered as a Boolean after the two paths. The raw result is lifted
        // to a UInt the same way as in download.
        return callWithHandle {
            val _status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_hv_mobile_fn_method_session_upload(
                it,
                FfiConverterString.lower(localPath),
                FfiConverterString.lower(remoteFolder),
                FfiConverterBoolean.lower(overwrite),
                _status
            )
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            result
        }.let { v ->
            FfiConverterUInt.lift(v)
        }
    }
}
