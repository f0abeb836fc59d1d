/*
 * Contract for opening a URL string, with no return value.
 */
package uniffi.hv_mobile

interface UrlOpener {
    fun `open`(`url`: kotlin.String)
    companion object
}
