/*
 * JNA callback that receives callback data and an F32 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultF32.UniffiByValue, 
    ): Unit
}
