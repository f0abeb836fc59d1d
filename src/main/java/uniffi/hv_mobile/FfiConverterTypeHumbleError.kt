/*
 * Converts the HumbleException error type to and from a byte buffer. A 4-byte Int tag names the
 * variant, and read builds Failed from a string that follows tag 1. Any other tag throws
 * RuntimeException.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeHumbleError : FfiConverterRustBuffer<HumbleException> {
    override fun read(buf: ByteBuffer): HumbleException = when (buf.int) {
        1 -> HumbleException.Failed(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: HumbleException) = when (value) {
        is HumbleException.Failed -> (
            4UL
            )
    }

    override fun write(value: HumbleException, buf: ByteBuffer) {
        when (value) {
            is HumbleException.Failed -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
