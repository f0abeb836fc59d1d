/*
 * Turns UrlOpener objects into 64-bit handles and back, inline or as 8 bytes in a buffer.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeUrlOpener: FfiConverter<UrlOpener, Long> {
    internal val handleMap = UniffiHandleMap<UrlOpener>()

    override fun lower(value: UrlOpener): Long {
        // An object already wrapping a handle passes on a cloned one rather than entering
        // handleMap.
        if (value is UrlOpenerImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): UrlOpener {
        // Even handles become UrlOpenerImpl, while odd ones are removed from handleMap.
        if ((value and 1L) == 0L) {
            return UrlOpenerImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): UrlOpener {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: UrlOpener) = 8UL

    override fun write(value: UrlOpener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
