package uniffi.hv_mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by this side, lent to the native side for the length of one call (as for
 * ffi_hv_mobile_rustbuffer_from_bytes). The field order must match the native struct.
 */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
