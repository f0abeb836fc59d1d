/*
 * Declares NoHandle, a singleton object with no members.
 */
package uniffi.hv_mobile

object NoHandle
