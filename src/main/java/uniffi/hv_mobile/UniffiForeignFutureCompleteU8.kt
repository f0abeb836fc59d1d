/*
 * JNA callback that receives callback data and a U8 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultU8.UniffiByValue, 
    ): Unit
}
