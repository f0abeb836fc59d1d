/*
 * Passes a Float across the FFI unchanged. Inside a buffer it takes four bytes in the buffer's
 * byte order, which lowerIntoRustBuffer sets to big-endian.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterFloat: FfiConverter<Float, Float> {
    override fun lift(value: Float): Float {
        return value
    }

    override fun read(buf: ByteBuffer): Float {
        return buf.getFloat()
    }

    override fun lower(value: Float): Float {
        return value
    }

    override fun allocationSize(value: Float) = 4UL

    override fun write(value: Float, buf: ByteBuffer) {
        buf.putFloat(value)
    }
}
