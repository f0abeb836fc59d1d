/*
 * JNA callback that receives callback data and an I16 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultI16.UniffiByValue, 
    ): Unit
}
