/*
 * This class lays out a table of six function pointers for SessionListener: free, clone, then the
 * four listener methods. JNA places fields in FieldOrder, so that list, not the constructor, sets
 * the native layout, and it puts onVideo before onAudio. A field left null is written as a null
 * pointer. UniffiByValue shares the same layout for passing by value.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

// Function table handed to the native side for SessionListener callbacks.
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onEvent", "onVideo", "onAudio", "onClipboard")
internal open class UniffiVTableCallbackInterfaceSessionListener(
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var `uniffiClone`: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var `onEvent`: UniffiCallbackInterfaceSessionListenerMethod0? = null,
    @JvmField internal var `onVideo`: UniffiCallbackInterfaceSessionListenerMethod1? = null,
    @JvmField internal var `onAudio`: UniffiCallbackInterfaceSessionListenerMethod2? = null,
    @JvmField internal var `onClipboard`: UniffiCallbackInterfaceSessionListenerMethod3? = null,
) : Structure() {
    class UniffiByValue(
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
        `uniffiClone`: UniffiCallbackInterfaceClone? = null,
        `onEvent`: UniffiCallbackInterfaceSessionListenerMethod0? = null,
        `onVideo`: UniffiCallbackInterfaceSessionListenerMethod1? = null,
        `onAudio`: UniffiCallbackInterfaceSessionListenerMethod2? = null,
        `onClipboard`: UniffiCallbackInterfaceSessionListenerMethod3? = null,
    ) : UniffiVTableCallbackInterfaceSessionListener(`uniffiFree`, `uniffiClone`, `onEvent`, `onVideo`, `onAudio`, `onClipboard`), Structure.ByValue

    /**
     * All six fields are copied from other. JNA writes them to native memory at its next automatic
     * write, such as when this struct is passed to a native call.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSessionListener) {
        `uniffiFree` = other.`uniffiFree`
        `uniffiClone` = other.`uniffiClone`
        `onEvent` = other.`onEvent`
        `onVideo` = other.`onVideo`
        `onAudio` = other.`onAudio`
        `onClipboard` = other.`onClipboard`
    }
}
