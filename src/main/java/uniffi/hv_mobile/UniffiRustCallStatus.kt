/*
 * JNA maps this struct onto the call status that the native side fills after a call. code holds
 * the outcome and error_buf holds any error payload. FieldOrder fixes the memory layout JNA uses,
 * so it must match the native struct. create returns a ByValue copy with both fields set.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
public open class UniffiRustCallStatus: Structure() {
    @JvmField
    public var code: Byte = 0

    @JvmField
    public var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    public class ByValue: UniffiRustCallStatus(), Structure.ByValue

    public val isSuccess: Boolean
        get() = code == UNIFFI_CALL_SUCCESS

    public val isError: Boolean
        get() = code == UNIFFI_CALL_ERROR

    public val isPanic: Boolean
        get() = code == UNIFFI_CALL_UNEXPECTED_ERROR

    public companion object {
        public fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
