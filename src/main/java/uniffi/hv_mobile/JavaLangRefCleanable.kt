package uniffi.hv_mobile

import java.lang.ref.Cleaner

/**
 * One registration with java.lang.ref.Cleaner; clean() runs its task at most once.
 */
internal class JavaLangRefCleanable(
    val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
