/*
 * JNA callback that native code calls with a handle and that returns nothing.
 */
package uniffi.hv_mobile

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(
        handle: Long, 
    ): Unit
}
