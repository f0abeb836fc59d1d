/*
 * JNA callback that receives callback data and a U32 result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultU32.UniffiByValue, 
    ): Unit
}
