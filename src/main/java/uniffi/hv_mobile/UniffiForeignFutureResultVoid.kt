/*
 * Returns the outcome of a foreign future that has no value. UniffiByValue is the form JNA passes
 * by value. uniffiSetValue overwrites this struct's status with the other's and shares that same
 * status object.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * A result with no value: only the call status.
 */
@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureResultVoid(
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultVoid(callStatus), Structure.ByValue

    internal fun uniffiSetValue(other: UniffiForeignFutureResultVoid) {
        callStatus = other.callStatus
    }
}
