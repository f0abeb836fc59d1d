/*
 * JNA callback that receives callback data and an I8 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultI8.UniffiByValue, 
    ): Unit
}
