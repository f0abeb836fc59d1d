/*
 * Maps UShort to a signed Short bit for bit, so Short -1 lifts to 65535, and buffers hold 2 bytes.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    // Narrows an Int to its low 16 bits before converting
    fun lift(value: Int): UShort {
        // Higher bits are dropped, so 70000 becomes 4464, since 70000 minus 65536 is 4464.
        return value.toShort().toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
