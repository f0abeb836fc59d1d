/*
 * Converts a Computer record to and from a byte buffer by chaining the string, optional-string and
 * boolean converters over its fourteen fields. Required strings carry a 4-byte length prefix, and
 * optional strings are handed to FfiConverterOptionalString. The three methods list the fields in
 * identical order, because the reader finds each value only by its position.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeComputer: FfiConverterRustBuffer<Computer> {
    override fun read(buf: ByteBuffer): Computer {
        // Named arguments decide which parameter each value fills, but the order of the read calls
        // decides which bytes are consumed, so these lines must match write exactly.
        return Computer(
            id = FfiConverterString.read(buf),
            numericId = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            os = FfiConverterString.read(buf),
            online = FfiConverterBoolean.read(buf),
            kind = FfiConverterString.read(buf),
            group = FfiConverterOptionalString.read(buf),
            level = FfiConverterOptionalString.read(buf),
            allowIncoming = FfiConverterBoolean.read(buf),
            terminalId = FfiConverterOptionalString.read(buf),
            terminalOnline = FfiConverterBoolean.read(buf),
            terminalKind = FfiConverterOptionalString.read(buf),
            filesAllowed = FfiConverterBoolean.read(buf),
            version = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums per-field upper bounds so a caller can allocate once before write; for example, an id
     * of "ab" contributes 4 + 3*2 = 10 bytes.
     */
    override fun allocationSize(value: Computer) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.numericId) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.os) +
            FfiConverterBoolean.allocationSize(value.online) +
            FfiConverterString.allocationSize(value.kind) +
            FfiConverterOptionalString.allocationSize(value.group) +
            FfiConverterOptionalString.allocationSize(value.level) +
            FfiConverterBoolean.allocationSize(value.allowIncoming) +
            FfiConverterOptionalString.allocationSize(value.terminalId) +
            FfiConverterBoolean.allocationSize(value.terminalOnline) +
            FfiConverterOptionalString.allocationSize(value.terminalKind) +
            FfiConverterBoolean.allocationSize(value.filesAllowed) +
            FfiConverterOptionalString.allocationSize(value.version)
    )

    /**
     * Writes in the same order that read consumes; a new field must go at the same position in
     * read, allocationSize and here.
     */
    override fun write(value: Computer, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.numericId, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.os, buf)
        FfiConverterBoolean.write(value.online, buf)
        FfiConverterString.write(value.kind, buf)
        FfiConverterOptionalString.write(value.group, buf)
        FfiConverterOptionalString.write(value.level, buf)
        FfiConverterBoolean.write(value.allowIncoming, buf)
        FfiConverterOptionalString.write(value.terminalId, buf)
        FfiConverterBoolean.write(value.terminalOnline, buf)
        FfiConverterOptionalString.write(value.terminalKind, buf)
        FfiConverterBoolean.write(value.filesAllowed, buf)
        FfiConverterOptionalString.write(value.version, buf)
    }
}
