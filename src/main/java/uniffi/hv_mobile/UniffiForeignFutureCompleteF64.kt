/*
 * JNA callback that receives callback data and an F64 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultF64.UniffiByValue, 
    ): Unit
}
