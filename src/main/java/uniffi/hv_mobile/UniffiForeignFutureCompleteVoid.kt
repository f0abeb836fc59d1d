/*
 * JNA callback that receives callback data and a Void result struct passed by value.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(
        `callbackData`: Long, 
        `result`: UniffiForeignFutureResultVoid.UniffiByValue, 
    ): Unit
}
