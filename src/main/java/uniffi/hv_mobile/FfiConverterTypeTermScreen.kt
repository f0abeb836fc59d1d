/*
 * Serializes a TermScreen as rows, cols, the lines sequence, cursor row and column, cursor
 * visibility, and scrolledBack, each through its own converter in that fixed order.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeTermScreen: FfiConverterRustBuffer<TermScreen> {
    /**
     * Constructor arguments follow the wire order that write uses, so a mismatch shifts every
     * field after it.
     */
    override fun read(buf: ByteBuffer): TermScreen {
        return TermScreen(
            FfiConverterUShort.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterSequenceTypeTermLine.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Fixed-width fields contribute 12 bytes, four UShorts at 2 each plus the 4-byte scrolledBack,
     * before the Boolean and lines sizes are added.
     */
    override fun allocationSize(value: TermScreen) = (
            FfiConverterUShort.allocationSize(value.`rows`) +
            FfiConverterUShort.allocationSize(value.`cols`) +
            FfiConverterSequenceTypeTermLine.allocationSize(value.`lines`) +
            FfiConverterUShort.allocationSize(value.`cursorRow`) +
            FfiConverterUShort.allocationSize(value.`cursorCol`) +
            FfiConverterBoolean.allocationSize(value.`cursorVisible`) +
            FfiConverterUInt.allocationSize(value.`scrolledBack`)
    )

    override fun write(value: TermScreen, buf: ByteBuffer) {
            FfiConverterUShort.write(value.`rows`, buf)
            FfiConverterUShort.write(value.`cols`, buf)
            FfiConverterSequenceTypeTermLine.write(value.`lines`, buf)
            FfiConverterUShort.write(value.`cursorRow`, buf)
            FfiConverterUShort.write(value.`cursorCol`, buf)
            FfiConverterBoolean.write(value.`cursorVisible`, buf)
            FfiConverterUInt.write(value.`scrolledBack`, buf)
    }
}
