/*
 * Groups an ordered list of TermRun values into one line, compared by value.
 */
package uniffi.hv_mobile

data class TermLine (
    var runs: List<TermRun>
) {
    
    companion object
}
