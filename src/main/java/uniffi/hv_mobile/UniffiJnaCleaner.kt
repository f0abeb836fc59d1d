/*
 * The cleaner for runtimes without java.lang.ref.Cleaner: JNA's own.
 */
package uniffi.hv_mobile

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    /**
     * Adapts JNA's cleanable to UniffiCleaner.Cleanable, so callers get the same clean() whichever
     * cleaner backs it.
     */
    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        cleaner.register(value, cleanUpTask).let { cleanable ->
            object : UniffiCleaner.Cleanable {
                override fun clean() = cleanable.clean()
            }
        }
}
