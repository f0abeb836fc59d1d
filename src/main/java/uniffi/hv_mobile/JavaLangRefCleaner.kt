/*
 * Adapts java.lang.ref.Cleaner to UniffiCleaner, wrapping each registration's Cleanable in a
 * JavaLangRefCleanable.
 */
package uniffi.hv_mobile

import java.lang.ref.Cleaner

// The java.lang.ref.Cleaner based implementation

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner: Cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
