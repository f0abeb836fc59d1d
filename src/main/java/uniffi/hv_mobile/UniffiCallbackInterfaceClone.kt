/*
 * JNA callback that native code calls with a handle and that returns a Long.
 */
package uniffi.hv_mobile

internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    @Throws(InternalException::class)
    fun callback(
        handle: Long, 
    ): Long
}
