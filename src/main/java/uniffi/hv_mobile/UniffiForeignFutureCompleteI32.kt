/*
 * JNA callback that receives callback data and an I32 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultI32.UniffiByValue, 
    ): Unit
}
