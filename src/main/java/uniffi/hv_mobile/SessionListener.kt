/*
 * Receives callbacks with session events, video bytes, nullable audio bytes and clipboard text.
 */
package uniffi.hv_mobile

interface SessionListener {
    
    fun onEvent(`event`: SessionEvent)
    
    fun onVideo(`data`: kotlin.ByteArray)
    
    fun onAudio(`opus`: kotlin.ByteArray?)
    
    fun onClipboard(`text`: kotlin.String)
    
    companion object
}
