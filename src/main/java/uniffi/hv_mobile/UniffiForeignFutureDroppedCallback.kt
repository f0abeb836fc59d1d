/*
 * JNA callback that native code calls with a handle and that returns nothing.
 */
package uniffi.hv_mobile

internal interface UniffiForeignFutureDroppedCallback : com.sun.jna.Callback {
    fun callback(
        `handle`: Long, 
    ): Unit
}
