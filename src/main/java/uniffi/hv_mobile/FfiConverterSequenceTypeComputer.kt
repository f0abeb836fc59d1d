/*
 * Encodes a list of Computer values as a four-byte count, then each element in order via
 * FfiConverterTypeComputer; read consumes the layout that write produces.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeComputer: FfiConverterRustBuffer<List<Computer>> {
    override fun read(buf: ByteBuffer): List<Computer> {
        val len = buf.getInt()
        return List<Computer>(len) {
            FfiConverterTypeComputer.read(buf)
        }
    }

    override fun allocationSize(value: List<Computer>): ULong {
        val sizeForLength = 4UL
        // Per-element sizes are summed, so elements of 5 and 7 bytes give 4 + 5 + 7 = 16.
        val sizeForItems = value.map { FfiConverterTypeComputer.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Computer>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeComputer.write(it, buf)
        }
    }
}
