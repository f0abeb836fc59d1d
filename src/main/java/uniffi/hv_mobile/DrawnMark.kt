package uniffi.hv_mobile

/**
 * One mark on the shared drawing. Points are x, y pairs flattened into one list, as fractions of
 * the display; color is packed 0xRRGGBBAA and width is a fraction of the display's height.
 */
data class DrawnMark (
    var id: kotlin.ULong, 
    var author: kotlin.String, 
    var tool: kotlin.String, 
    var color: kotlin.UInt, 
    var width: kotlin.Float, 
    var display: kotlin.UInt, 
    var points: List<kotlin.Float>, 
    var text: kotlin.String
) {
    
    companion object
}
