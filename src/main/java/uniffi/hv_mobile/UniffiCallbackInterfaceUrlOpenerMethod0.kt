/*
 * JNA callback that native code calls with an opener handle and a url RustBuffer passed by value;
 * its outcome goes back through the out pointer and the call status.
 */
package uniffi.hv_mobile

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceUrlOpenerMethod0 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long, 
        `url`: RustBuffer.ByValue, 
        uniffiOutReturn: Pointer, 
        uniffiCallStatus: UniffiRustCallStatus, 
    ): Unit
}
