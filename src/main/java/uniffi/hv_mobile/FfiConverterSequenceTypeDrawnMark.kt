/*
 * Encodes a list of DrawnMark values as a four-byte count followed by each element in order
 * through FfiConverterTypeDrawnMark.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeDrawnMark: FfiConverterRustBuffer<List<DrawnMark>> {
    override fun read(buf: ByteBuffer): List<DrawnMark> {
        val len = buf.getInt()
        return List<DrawnMark>(len) {
            FfiConverterTypeDrawnMark.read(buf)
        }
    }

    override fun allocationSize(value: List<DrawnMark>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDrawnMark.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DrawnMark>, buf: ByteBuffer) {
        // The count must come before the items, since read uses it to know how many elements to
        // decode.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDrawnMark.write(it, buf)
        }
    }
}
