/*
 * Mutable value record of one account's server URL, token and identity.
 */
package uniffi.hv_mobile

data class AccountInfo(
    var serverUrl: String, 
    var token: String, 
    var username: String, 
    var role: String, 
    var accountName: String, 
    var personal: Boolean
)
