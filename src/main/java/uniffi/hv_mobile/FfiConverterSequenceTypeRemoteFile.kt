/*
 * Encodes a list of RemoteFile values as a four-byte count followed by each element in order
 * through FfiConverterTypeRemoteFile.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeRemoteFile: FfiConverterRustBuffer<List<RemoteFile>> {
    override fun read(buf: ByteBuffer): List<RemoteFile> {
        val len = buf.getInt()
        // Each element is read from the buffer's current position in turn, so the order matches
        // what write emitted.
        return List<RemoteFile>(len) {
            FfiConverterTypeRemoteFile.read(buf)
        }
    }

    override fun allocationSize(value: List<RemoteFile>): ULong {
        val sizeForLength = 4UL
        // An empty list still takes the four count bytes.
        val sizeForItems = value.map { FfiConverterTypeRemoteFile.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RemoteFile>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeRemoteFile.write(it, buf)
        }
    }
}
