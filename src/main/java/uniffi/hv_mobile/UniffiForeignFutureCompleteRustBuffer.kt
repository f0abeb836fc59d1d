/*
 * JNA callback that receives callback data and a RustBuffer result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultRustBuffer.UniffiByValue, 
    ): Unit
}
