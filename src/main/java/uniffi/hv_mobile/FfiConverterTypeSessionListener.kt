/*
 * Turns SessionListener objects into 64-bit handles and back, inline or as 8 bytes in a buffer,
 * with read and write only wrapping lift and lower.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeSessionListener: FfiConverter<SessionListener, Long> {
    internal val handleMap = UniffiHandleMap<SessionListener>()

    override fun lower(value: SessionListener): Long {
        // A wrapper of an existing handle passes on a cloned handle instead of entering handleMap.
        if (value is SessionListenerImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): SessionListener {
        // Even handles get wrapped; odd ones are removed from handleMap.
        if ((value and 1L) == 0L) {
            return SessionListenerImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): SessionListener {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: SessionListener) = 8UL

    override fun write(value: SessionListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
