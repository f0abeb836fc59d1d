/*
 * Holds one terminal screen snapshot: its size, its lines, the cursor position and visibility, and
 * a scrolled-back count.
 */
package uniffi.hv_mobile

data class TermScreen (
    var `rows`: kotlin.UShort, 
    var `cols`: kotlin.UShort, 
    var `lines`: List<TermLine>, 
    var `cursorRow`: kotlin.UShort, 
    var `cursorCol`: kotlin.UShort, 
    var `cursorVisible`: kotlin.Boolean, 
    var `scrolledBack`: kotlin.UInt
) {
    companion object
}
