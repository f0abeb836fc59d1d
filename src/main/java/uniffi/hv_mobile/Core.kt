/*
 * Wraps a native core object, reached through an opaque Long handle, and exposes its operations as
 * Kotlin methods. A public constructor creates the native object and registers a cleanup action
 * that frees it, while destroy() or close() gives up the object's own reference. Every method runs
 * inside callWithHandle, which raises callCounter so the native object cannot be freed mid-call,
 * passes a cloned handle to the native function, checks the returned call status and then converts
 * the raw result into a Kotlin value. Freeing is triggered when callCounter drops to zero.
 */
package uniffi.hv_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Core : Disposable, AutoCloseable, CoreInterface
{

    // Takes ownership of an already created native handle and registers a cleanup action for it
    // with the shared cleaner.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, Core.UniffiCleanAction(handle))
    }

    // Builds an object with handle 0 and no cleanable, so cleanup does nothing and any method call
    // fails in uniffiCloneHandle.
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // The status is checked before the new handle reaches the primary constructor, so a handle is
    // only registered once that check has returned.
    @Throws(HumbleException::class) constructor(dataDir: kotlin.String, deviceName: kotlin.String) :
        this(UniffiWithHandle, kotlin.run {
            val status = UniffiRustCallStatus()
            val newHandle = UniffiLib.uniffi_hv_mobile_fn_constructor_core_new(
                FfiConverterString.lower(dataDir), FfiConverterString.lower(deviceName), status)
            uniffiCheckCallStatus(HumbleException.ErrorHandler, status)
            newHandle
        }) {
    }

    companion object

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?


    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, and each call in progress adds 1; once it
    // reaches 0 it never rises again, because callWithHandle refuses to increment from 0.
    private val callCounter: AtomicLong = AtomicLong(1)

    val uniffiIsDestroyed: Boolean get() {
        return this.wasDestroyed.get()
    }

    // Example: with one call in progress the counter is 2, destroy() brings it to 1 so nothing is
    // freed yet, and that call's finally block then brings it to 0 and triggers the cleanup.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Lets use() and try-with-resources release the object; a second close is ignored because
    // destroy only acts on its first call.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // The compare-and-set only succeeds if the counter is unchanged since it was read, so a
    // concurrent destroy that reaches 0 makes the next attempt throw instead of reviving a freed
    // object.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw kotlin.IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw kotlin.IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiCloneHandle, not the stored handle
            // itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Static nested class, so the cleanup action holds no reference to this object.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Uses the status handler for calls that declare no typed error, as the methods
            // without @Throws below do.
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_free_core(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_hv_mobile_fn_clone_core(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedHandle
    }

    

    // Same pattern as every method below: lower the arguments, call the native method with the
    // cloned handle, check the status, and lift the result only after callWithHandle has returned
    // and dropped its count.
    @Throws(HumbleException::class)override fun `browserLogin`(`server`: kotlin.String, `opener`: UrlOpener): AccountInfo =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_browser_login(it,
                FfiConverterString.lower(`server`),FfiConverterTypeUrlOpener.lower(`opener`),status)
            uniffiCheckCallStatus(HumbleException.ErrorHandler, status)
            value
        }.let {
            FfiConverterTypeAccountInfo.lift(it)
        }
    

    @Throws(HumbleException::class)override fun `computers`(`account`: AccountInfo): List<Computer> =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_computers(it,
                FfiConverterTypeAccountInfo.lower(`account`),status)
            uniffiCheckCallStatus(HumbleException.ErrorHandler, status)
            value
        }.let {
            FfiConverterSequenceTypeComputer.lift(it)
        }
    

    // Declares no HumbleException, so its status is checked with the null handler, as in logout,
    // publicRelay and version.
    override fun `connect`(`target`: ConnectTarget, `listener`: SessionListener): Session =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_connect(it,
                FfiConverterTypeConnectTarget.lower(`target`),FfiConverterTypeSessionListener.lower(`listener`),status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterTypeSession.lift(it)
        }
    

    // A null totp is lowered by the optional-string converter, so callers without a one-time code
    // pass null.
    @Throws(HumbleException::class)override fun `login`(`server`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String, `totp`: kotlin.String?): AccountInfo =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_login(it,
                FfiConverterString.lower(`server`),FfiConverterString.lower(`username`),FfiConverterString.lower(`password`),FfiConverterOptionalString.lower(`totp`),status)
            uniffiCheckCallStatus(HumbleException.ErrorHandler, status)
            value
        }.let {
            FfiConverterTypeAccountInfo.lift(it)
        }
    

    // Returns Unit: nothing is lifted, and the block ends with the status check.
    override fun `logout`(`account`: AccountInfo) =
        callWithHandle {
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_hv_mobile_fn_method_core_logout(it,
                FfiConverterTypeAccountInfo.lower(`account`),status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }

    

    // The computer goes down as a string and restart as a boolean; the native result is lifted
    // into a Kotlin string.
    @Throws(HumbleException::class)override fun `power`(`account`: AccountInfo, `computer`: kotlin.String, `restart`: kotlin.Boolean): kotlin.String =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_power(it,
                FfiConverterTypeAccountInfo.lower(`account`),FfiConverterString.lower(`computer`),FfiConverterBoolean.lower(`restart`),status)
            uniffiCheckCallStatus(HumbleException.ErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }
    

    override fun `publicRelay`(): kotlin.String =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_public_relay(it,status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }
    

    override fun `version`(): kotlin.String =
        callWithHandle {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_hv_mobile_fn_method_core_version(it,status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }
    

    
}
