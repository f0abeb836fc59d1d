/*
 * JNA callback that native code calls with a listener handle and an event RustBuffer passed by
 * value; its outcome goes back through the out pointer and the call status.
 */
package uniffi.hv_mobile

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceSessionListenerMethod0 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long, 
        `event`: RustBuffer.ByValue, 
        uniffiOutReturn: Pointer, 
        uniffiCallStatus: UniffiRustCallStatus, 
    ): Unit
}
