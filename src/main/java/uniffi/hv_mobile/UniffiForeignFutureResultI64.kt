/*
 * Holds a signed 64-bit result beside a call status in one JNA structure that native code reads or
 * writes. The nested UniffiByValue class passes that structure by value.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * This order fixes the memory layout, so it must match the native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI64(
    @JvmField internal var returnValue: Long = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: Long = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI64(returnValue, callStatus), Structure.ByValue

    /**
     * Takes both fields from other, after which both structures refer to the same status object.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
