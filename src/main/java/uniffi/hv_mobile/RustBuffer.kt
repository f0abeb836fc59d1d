/*
 * Mirrors a native struct of capacity, length and data pointer so JNA can pass it by value or by
 * reference across the FFI. The companion allocates and frees it through native calls, and each
 * call checks its status object afterwards so a native error is raised here. asByteBuffer then
 * reads the bytes in place.
 */
package uniffi.hv_mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the Rust side and passed across the FFI by value.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * These three fields must stay in the order listed in FieldOrder, since JNA lays out the
     * native struct by that list.
     */
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    /**
     * Copies the three fields, so both objects then point at the same native data.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.ffi_hv_mobile_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // A success status with a null pointer is still rejected here, so the caller gets an
            // exception instead of a buffer with no storage.
            if (value.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return value
        }

        /**
         * Only fills in the fields; no native allocation or status check happens here.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            val buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_hv_mobile_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    // Views the buffer contents as a big-endian ByteBuffer, or null when there is no data.
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            // The order is set explicitly so multi-byte reads decode big-endian whatever order the
            // view started with.
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
