/*
 * Serializes RemoteFile as its three fields back to back, each through the converter for its type:
 * name, then isDir, then size.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeRemoteFile : FfiConverterRustBuffer<RemoteFile> {
    override fun read(buf: ByteBuffer): RemoteFile {
        return RemoteFile(
            name = FfiConverterString.read(buf),
            isDir = FfiConverterBoolean.read(buf),
            size = FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: RemoteFile) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterBoolean.allocationSize(value.isDir) +
            FfiConverterULong.allocationSize(value.size)
    )

    /**
     * The order must match read, and allocationSize must count the same three fields, or the next
     * reader loses its place in the buffer.
     */
    override fun write(value: RemoteFile, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterBoolean.write(value.isDir, buf)
        FfiConverterULong.write(value.size, buf)
    }
}
