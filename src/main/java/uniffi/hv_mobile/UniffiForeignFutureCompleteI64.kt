/*
 * JNA callback that receives callback data and an I64 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultI64.UniffiByValue, 
    ): Unit
}
