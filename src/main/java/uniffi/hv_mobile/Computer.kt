/*
 * Mutable record of one computer and its terminal; equality covers all fourteen fields, and five
 * may be null.
 */
package uniffi.hv_mobile

data class Computer(
    var id: String, 
    var numericId: String, 
    var name: String, 
    var os: String, 
    var online: Boolean, 
    var kind: String, 
    var group: String?, 
    var level: String?, 
    var allowIncoming: Boolean, 
    var terminalId: String?, 
    var terminalOnline: Boolean, 
    var terminalKind: String?, 
    var filesAllowed: Boolean, 
    var version: String?
)
