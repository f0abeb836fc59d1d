/*
 * Declares the calls a session supports: pointer, key and text input, display and media settings,
 * clipboard and chat, a terminal, file upload and download, control requests and a drawing layer.
 * Most calls return nothing. draw, download and upload return numbers, and drawing and
 * terminalScreen return values.
 */
package uniffi.hv_mobile

interface SessionInterface {
    
    fun answerControl(`id`: kotlin.UInt, `allow`: kotlin.Boolean)
    
    fun canDraw(): kotlin.Boolean
    
    fun chat(`text`: kotlin.String)
    
    fun clearDrawing()
    
    fun clearMyDrawing()
    
    fun click(`x`: kotlin.Float, `y`: kotlin.Float, `button`: kotlin.String)
    
    fun ctrlAltDel()
    
    fun disconnect()
    
    fun download(`remotePath`: kotlin.String, `localPath`: kotlin.String): kotlin.UInt
    
    /**
     * Points arrive as one flat list of floats, and the result is a ULong like id.
     */
    fun draw(`id`: kotlin.ULong, `tool`: kotlin.String, `color`: kotlin.UInt, `width`: kotlin.Float, `display`: kotlin.UInt, `points`: List<kotlin.Float>, `text`: kotlin.String, `finished`: kotlin.Boolean, `smart`: kotlin.Boolean, `aspect`: kotlin.Float): kotlin.ULong
    
    fun drawing(): List<DrawnMark>
    
    fun eraseAt(`display`: kotlin.UInt, `x`: kotlin.Float, `y`: kotlin.Float, `aspect`: kotlin.Float)
    
    fun key(`name`: kotlin.String, `down`: kotlin.Boolean)
    
    /**
     * Nothing is returned, so any listing has to reach callers some other way than this method's
     * result.
     */
    fun listDir(`path`: kotlin.String)
    
    fun pointerButton(`button`: kotlin.String, `down`: kotlin.Boolean)
    
    fun pointerMove(`x`: kotlin.Float, `y`: kotlin.Float)
    
    fun releaseAll()
    
    fun requestControl()
    
    fun requestKeyframe()
    
    fun scroll(`dx`: kotlin.Float, `dy`: kotlin.Float)
    
    fun selectDisplay(`index`: kotlin.UInt)
    
    fun setClipboard(`text`: kotlin.String)
    
    /**
     * Both limits are unsigned 32-bit values, so negative settings cannot be expressed.
     */
    fun setMedia(`maxFps`: kotlin.UInt, `audioBitrate`: kotlin.UInt)
    
    fun setSkipKeyRemaps(`skip`: kotlin.Boolean)
    
    fun terminalInput(`text`: kotlin.String)
    
    fun terminalKey(`name`: kotlin.String)
    
    /**
     * Columns and rows are unsigned 16-bit values, so each is limited to 0 through 65535.
     */
    fun terminalResize(`cols`: kotlin.UShort, `rows`: kotlin.UShort)
    
    fun terminalScreen(): TermScreen
    
    /**
     * lines is a signed Int, so both negative and positive counts are accepted.
     */
    fun terminalScroll(`lines`: kotlin.Int)
    
    fun typeText(`text`: kotlin.String)
    
    fun undoDrawing()
    
    /**
     * overwrite decides what happens when the target already exists.
     */
    fun upload(`localPath`: kotlin.String, `remoteFolder`: kotlin.String, `overwrite`: kotlin.Boolean): kotlin.UInt
    
    companion object
}
