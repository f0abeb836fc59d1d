/*
 * Stores a nullable ByteArray in a buffer as a tag byte, followed when present by
 * FfiConverterByteArray's count and bytes.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalByteArray: FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        // A tag byte comes first: 0 means null, anything else that the bytes follow.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    override fun allocationSize(value: ByteArray?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, three bytes take 1 + 4 + 3 = 8.
            return 1UL + FfiConverterByteArray.allocationSize(value)
        }
    }

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Always writes tag 1, though read accepts any nonzero tag.
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}
