/*
 * Passes a Core object across the boundary as a 64-bit handle: lowering clones the handle, lifting
 * wraps a received handle in a new Core, and buffers store it as 8 bytes.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeCore: FfiConverter<Core, Long> {
    override fun lower(value: Core): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Core {
        return Core(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Core {
        // Handles are written as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Core) = 8UL

    override fun write(value: Core, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
