/*
 * Encodes a nullable string as a one-byte tag, then, if present, FfiConverterString's encoding;
 * read, write and allocationSize share this layout.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalString: FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        // Only a zero tag means null; any other byte is treated as a present string.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: String?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
