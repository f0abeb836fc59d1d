/*
 * Declares the operations Core implements: logging in with credentials or through a browser
 * opener, listing computers, sending a power command with a restart flag, connecting a session
 * with a listener, logging out, and reading the public relay and version strings. Four of them
 * declare HumbleException.
 */
package uniffi.hv_mobile

interface CoreInterface {
    
    @Throws(HumbleException::class)
    fun `browserLogin`(`server`: kotlin.String, `opener`: UrlOpener): AccountInfo
    @Throws(HumbleException::class)
    fun `computers`(`account`: AccountInfo): List<Computer>
    fun `connect`(`target`: ConnectTarget, `listener`: SessionListener): Session
    @Throws(HumbleException::class)
    fun `login`(`server`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String, `totp`: kotlin.String?): AccountInfo
    fun `logout`(`account`: AccountInfo)
    @Throws(HumbleException::class)
    fun `power`(`account`: AccountInfo, `computer`: kotlin.String, `restart`: kotlin.Boolean): kotlin.String
    fun `publicRelay`(): kotlin.String
    fun `version`(): kotlin.String
    
    companion object
}
