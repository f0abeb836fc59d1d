/*
 * Encodes a list of TermRun values as a four-byte count followed by each element in order through
 * FfiConverterTypeTermRun.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeTermRun: FfiConverterRustBuffer<List<TermRun>> {
    override fun read(buf: ByteBuffer): List<TermRun> {
        val len = buf.getInt()
        return List<TermRun>(len) {
            FfiConverterTypeTermRun.read(buf)
        }
    }

    override fun allocationSize(value: List<TermRun>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTermRun.allocationSize(it) }.sum()
        // For example, three elements of 6 bytes each give 4 + 18 = 22.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TermRun>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTermRun.write(it, buf)
        }
    }
}
