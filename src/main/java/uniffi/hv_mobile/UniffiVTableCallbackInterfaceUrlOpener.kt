/*
 * Describes the native layout of the UrlOpener callback table: JNA places the free, clone and open
 * callbacks in the FieldOrder given, and the ByValue subclass lets the whole table be passed by
 * value.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "open")
internal open class UniffiVTableCallbackInterfaceUrlOpener(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var `open`: UniffiCallbackInterfaceUrlOpenerMethod0? = null,
) : Structure() {
    /**
     * Copies all three callback references from another table into this one.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceUrlOpener) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        `open` = other.`open`
    }

    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        `open`: UniffiCallbackInterfaceUrlOpenerMethod0? = null,
    ): UniffiVTableCallbackInterfaceUrlOpener(uniffiFree, uniffiClone, `open`,), Structure.ByValue
}
