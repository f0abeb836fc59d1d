/*
 * Serializes a DrawnMark record, which mixes numbers, length-prefixed strings and a float
 * sequence, into one buffer in a fixed field order shared by read, write and allocationSize.
 * Fields are found only by their position, so any change to the order or type of a field must be
 * made in all three methods at once.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeDrawnMark: FfiConverterRustBuffer<DrawnMark> {
    override fun read(buf: ByteBuffer): DrawnMark {
        return DrawnMark(
            id = FfiConverterULong.read(buf),
            author = FfiConverterString.read(buf),
            tool = FfiConverterString.read(buf),
            color = FfiConverterUInt.read(buf),
            width = FfiConverterFloat.read(buf),
            display = FfiConverterUInt.read(buf),
            points = FfiConverterSequenceFloat.read(buf),
            text = FfiConverterString.read(buf),
        )
    }

    /**
     * Each string adds 4 plus 3 bytes per char, while the sizes of the numeric fields and of the
     * points sequence come from their own converters.
     */
    override fun allocationSize(value: DrawnMark) = (
            FfiConverterULong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.author) +
            FfiConverterString.allocationSize(value.tool) +
            FfiConverterUInt.allocationSize(value.color) +
            FfiConverterFloat.allocationSize(value.width) +
            FfiConverterUInt.allocationSize(value.display) +
            FfiConverterSequenceFloat.allocationSize(value.points) +
            FfiConverterString.allocationSize(value.text)
    )

    override fun write(value: DrawnMark, buf: ByteBuffer) {
        FfiConverterULong.write(value.id, buf)
        FfiConverterString.write(value.author, buf)
        FfiConverterString.write(value.tool, buf)
        FfiConverterUInt.write(value.color, buf)
        FfiConverterFloat.write(value.width, buf)
        FfiConverterUInt.write(value.display, buf)
        FfiConverterSequenceFloat.write(value.points, buf)
        FfiConverterString.write(value.text, buf)
    }
}
