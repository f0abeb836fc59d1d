/*
 * JNA callback that native code calls with a listener handle and a data RustBuffer passed by
 * value; its outcome goes back through the out pointer and the call status.
 */
package uniffi.hv_mobile

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceSessionListenerMethod1 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long, 
        `data`: RustBuffer.ByValue, 
        uniffiOutReturn: Pointer, 
        uniffiCallStatus: UniffiRustCallStatus, 
    ): Unit
}
