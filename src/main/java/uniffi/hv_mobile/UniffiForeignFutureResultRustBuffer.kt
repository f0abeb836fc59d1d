/*
 * Holds a RustBuffer result beside a call status in one JNA structure. Both fields are ByValue
 * types, so each is laid out inline rather than behind a pointer. UniffiByValue passes the whole
 * structure by value.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * This order fixes the memory layout, so it must match the native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultRustBuffer(
    @JvmField internal var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultRustBuffer(returnValue, callStatus), Structure.ByValue

    /**
     * Takes both fields from other, leaving the buffer and status objects shared between them.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultRustBuffer) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
