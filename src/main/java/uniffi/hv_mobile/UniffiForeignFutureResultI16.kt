/*
 * JNA structure holding a Short return value together with a call status; the UniffiByValue
 * subclass lets it cross the native boundary by value.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * The native layout puts returnValue first and callStatus second, so this order must match the
 * native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI16(
    @JvmField internal var returnValue: Short = 0.toShort(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: Short = 0.toShort(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI16(returnValue, callStatus), Structure.ByValue

    /**
     * Copies both fields from another instance, one field at a time.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI16) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
