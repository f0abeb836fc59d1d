/*
 * Passes a Session across the boundary as a 64-bit handle. lower sends the result of
 * uniffiCloneHandle, and lift or read wrap a received handle in a new Session.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeSession: FfiConverter<Session, Long> {
    override fun lift(value: Long): Session {
        return Session(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Session {
        return lift(buf.getLong())
    }

    override fun lower(value: Session): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * The 8 bytes are the one Long that write puts.
     */
    override fun allocationSize(value: Session) = 8UL

    override fun write(value: Session, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
