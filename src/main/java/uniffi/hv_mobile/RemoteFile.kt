/*
 * Holds a name, a directory flag and an unsigned size, compared by value.
 */
package uniffi.hv_mobile

data class RemoteFile(
    var name: kotlin.String, 
    var isDir: kotlin.Boolean, 
    var size: kotlin.ULong
) {
    
    companion object
}
