/*
 * JNA callback that receives callback data and a U64 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultU64.UniffiByValue, 
    ): Unit
}
