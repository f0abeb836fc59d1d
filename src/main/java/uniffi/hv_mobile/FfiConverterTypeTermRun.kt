/*
 * Serializes a TermRun field by field into a shared buffer: text, fg, bg, bold, then underline.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeTermRun: FfiConverterRustBuffer<TermRun> {
    /**
     * Reads in the same order write uses, since reordering either side makes every later field
     * read the wrong bytes.
     */
    override fun read(buf: ByteBuffer): TermRun {
        return TermRun(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Total size is the sum of each field's own size, with the two UInt colours adding 4 bytes
     * each.
     */
    override fun allocationSize(value: TermRun) = (
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterUInt.allocationSize(value.`fg`) +
            FfiConverterUInt.allocationSize(value.`bg`) +
            FfiConverterBoolean.allocationSize(value.`bold`) +
            FfiConverterBoolean.allocationSize(value.`underline`)
    )

    override fun write(value: TermRun, buf: ByteBuffer) {
            FfiConverterString.write(value.`text`, buf)
            FfiConverterUInt.write(value.`fg`, buf)
            FfiConverterUInt.write(value.`bg`, buf)
            FfiConverterBoolean.write(value.`bold`, buf)
            FfiConverterBoolean.write(value.`underline`, buf)
    }
}
