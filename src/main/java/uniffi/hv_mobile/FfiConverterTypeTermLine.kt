/*
 * Serializes a TermLine as its runs sequence alone, so its size and byte layout are exactly those
 * of FfiConverterSequenceTypeTermRun, and read, write and allocationSize must stay in step.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeTermLine: FfiConverterRustBuffer<TermLine> {
    override fun read(buf: ByteBuffer): TermLine {
        return TermLine(
            FfiConverterSequenceTypeTermRun.read(buf),
        )
    }

    override fun allocationSize(value: TermLine) = (
            FfiConverterSequenceTypeTermRun.allocationSize(value.`runs`)
    )

    override fun write(value: TermLine, buf: ByteBuffer) {
            FfiConverterSequenceTypeTermRun.write(value.`runs`, buf)
    }
}
