/*
 * Pairs text with unsigned fg and bg values and bold and underline flags.
 */
package uniffi.hv_mobile

data class TermRun (
    var text: kotlin.String, 
    var fg: kotlin.UInt, 
    var bg: kotlin.UInt, 
    var bold: kotlin.Boolean, 
    var underline: kotlin.Boolean
) {
    
    companion object
}
