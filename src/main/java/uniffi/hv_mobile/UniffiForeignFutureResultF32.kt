/*
 * JNA structure holding a Float return value together with a call status; the UniffiByValue
 * subclass lets it cross the native boundary by value.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * The native layout puts returnValue first and callStatus second, so this order must match the
 * native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF32(
    @JvmField internal var returnValue: Float = 0.0f,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF32(returnValue, callStatus), Structure.ByValue

    /**
     * Copies both fields from another instance, one field at a time.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
