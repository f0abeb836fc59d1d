package uniffi.hv_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a native listener handle that is freed after destroy() once in-flight calls finish, or by
 * the cleaner when unreachable.
 */
open class SessionListenerImpl: Disposable, AutoCloseable, SessionListener
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // Registering the free action releases the handle even if close() is never called.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Handle 0 marks a fake: uniffiCloneHandle() throws and the clean action skips it.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the reference that destroy() drops; each running call adds one. At 0 the
    // handle is freed and no new call may start.
    private val callCounter = AtomicLong(1)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing here keeps a wrapped count from reaching 0 and freeing the handle mid-call.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The native call gets a fresh clone of the handle, not this.handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (callCounter.decrementAndGet() == 0L) {
                // If destroy() ran during this call, the last call to finish frees the handle.
                cleanable?.clean()
            }
        }
    }

    // Drops the creation reference; the free happens now or when the last active call ends.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Calling close() twice is harmless because destroy() acts only on its first call.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val _status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_hv_mobile_fn_clone_sessionlistener(handle, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return cloned
    }

    override fun onEvent(`event`: SessionEvent) =
        
    callWithHandle {
        // Each method checks the status afterwards so a native error is raised here, not ignored.
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_hv_mobile_fn_method_sessionlistener_on_event(it, 
            FfiConverterTypeSessionEvent.lower(`event`),
            _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }

    override fun onVideo(`data`: kotlin.ByteArray) =
        
    callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_hv_mobile_fn_method_sessionlistener_on_video(it, 
            FfiConverterByteArray.lower(`data`),
            _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }

    override fun onAudio(`opus`: kotlin.ByteArray?) =
        
    callWithHandle {
        val _status = UniffiRustCallStatus()
        // A null payload is lowered as an absent optional, not as an empty array.
        UniffiLib.uniffi_hv_mobile_fn_method_sessionlistener_on_audio(it, 
            FfiConverterOptionalByteArray.lower(`opus`),
            _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }

    override fun onClipboard(`text`: kotlin.String) =
        
    callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_hv_mobile_fn_method_sessionlistener_on_clipboard(it, 
            FfiConverterString.lower(`text`),
            _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }

    // Frees the Rust-side object once this wrapper is cleaned up.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Skips the native free for the zero handle of a fake instance.
            if (handle == 0L) {
                return
            }
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_free_sessionlistener(handle, _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    companion object

}
