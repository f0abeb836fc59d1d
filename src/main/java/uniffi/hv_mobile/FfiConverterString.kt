package uniffi.hv_mobile

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Strings skip the RustBuffer length prefix when lifted or lowered, because RustBuffer.len already
 * carries the byte count; only read and write use a 4-byte prefix.
 */
object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            // The length here comes from RustBuffer.len, not from a prefix in the data.
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            // The Rust buffer is freed even if copying or decoding throws, so the caller must not
            // use it after lift.
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // The 4-byte length counts UTF-8 bytes, not characters, and must match what write puts
        // first.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer {
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        return Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPORT)
            // If the string holds a lone surrogate, encode throws rather than replacing it;
            // otherwise the result's limit is the exact encoded byte count.
            encode(CharBuffer.wrap(value))
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // Allocate an appropriately sized buffer in Rust and copy into that.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // We aren't sure exactly how many bytes our string will be once it's UTF-8
    // encoded.  Allocate 3 bytes per character of the original string to be extra.
    override fun allocationSize(value: String) = 4UL + (3UL * value.length.toULong())

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix is the encoded byte count, not value.length; "é" is 1 char but 2 bytes.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}
