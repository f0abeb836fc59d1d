/*
 * Encodes a list of TermLine values as a four-byte count followed by each element in order through
 * FfiConverterTypeTermLine.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeTermLine: FfiConverterRustBuffer<List<TermLine>> {
    override fun read(buf: ByteBuffer): List<TermLine> {
        val len = buf.getInt()
        // A negative count read here makes the List constructor throw IllegalArgumentException.
        return List<TermLine>(len) {
            FfiConverterTypeTermLine.read(buf)
        }
    }

    override fun allocationSize(value: List<TermLine>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTermLine.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TermLine>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTermLine.write(it, buf)
        }
    }
}
