/*
 * JNA callback that receives callback data and a U16 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultU16.UniffiByValue, 
    ): Unit
}
