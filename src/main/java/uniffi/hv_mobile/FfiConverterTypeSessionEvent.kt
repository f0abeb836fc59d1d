/*
 * Encodes and decodes the SessionEvent variants in a byte buffer. Each event starts with a 4-byte
 * Int tag from 1 to 16 that names the variant. That variant's fields follow in a fixed order, each
 * handled by the converter for its type. read turns the tag back into a variant, allocationSize
 * adds 4 bytes for the tag to the field sizes, and write puts the tag and then the fields. The
 * buffer carries no field names, so all three methods must agree on every tag number and field
 * order.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeSessionEvent : FfiConverterRustBuffer<SessionEvent> {
    /**
     * buf.int reads the tag and moves the position 4 bytes forward, so the field reads start right
     * after it. Kotlin evaluates the arguments in the order they are written, which is the order
     * they sit in the buffer.
     */
    override fun read(buf: ByteBuffer): SessionEvent = when (buf.int) {
        // Tag 1 holds four strings and then an optional string, so versionWarning may be absent.
        1 -> SessionEvent.Connected(
            hostName = FfiConverterString.read(buf),
            os = FfiConverterString.read(buf),
            level = FfiConverterString.read(buf),
            fingerprint = FfiConverterString.read(buf),
            versionWarning = FfiConverterOptionalString.read(buf),
            )
        // Tag 2 holds four UInt values, read in the order width, height, display, displays.
        2 -> SessionEvent.Screen(
            width = FfiConverterUInt.read(buf),
            height = FfiConverterUInt.read(buf),
            display = FfiConverterUInt.read(buf),
            displays = FfiConverterUInt.read(buf),
            )
        // Tags 3, 4 and 5 each hold a single string, passed by position.
        3 -> SessionEvent.Kind(
            FfiConverterString.read(buf),
            )
        4 -> SessionEvent.Notice(
            FfiConverterString.read(buf),
            )
        5 -> SessionEvent.Chat(
            FfiConverterString.read(buf),
            )
        // Tag 6 holds a string level followed by an optional note.
        6 -> SessionEvent.Access(
            level = FfiConverterString.read(buf),
            note = FfiConverterOptionalString.read(buf),
            )
        // Tag 7 puts the UInt id before the peer string.
        7 -> SessionEvent.ControlRequested(
            id = FfiConverterUInt.read(buf),
            peer = FfiConverterString.read(buf),
            )
        // Tags 8, 11 and 16 have no fields, so nothing after the tag is read.
        8 -> SessionEvent.NeedPassword
        // Tags 9 and 10 each hold one Boolean.
        9 -> SessionEvent.FilesAllowed(
            FfiConverterBoolean.read(buf),
            )
        10 -> SessionEvent.KeyRemaps(
            FfiConverterBoolean.read(buf),
            )
        11 -> SessionEvent.TerminalChanged
        // Tag 12 holds only an optional Int, so the exit code may be absent.
        12 -> SessionEvent.TerminalExit(
            FfiConverterOptionalInt.read(buf),
            )
        // Tag 13 holds entries, read with the RemoteFile sequence converter, between path and an
        // optional error.
        13 -> SessionEvent.DirListing(
            path = FfiConverterString.read(buf),
            entries = FfiConverterSequenceTypeRemoteFile.read(buf),
            error = FfiConverterOptionalString.read(buf),
            )
        // Tag 14 holds six fields; error is optional, and bytes and total are ULong values read
        // last.
        14 -> SessionEvent.Transfer(
            id = FfiConverterUInt.read(buf),
            name = FfiConverterString.read(buf),
            done = FfiConverterBoolean.read(buf),
            error = FfiConverterOptionalString.read(buf),
            bytes = FfiConverterULong.read(buf),
            total = FfiConverterULong.read(buf),
            )
        15 -> SessionEvent.Closed(
            FfiConverterOptionalString.read(buf),
            )
        // Tag 16 is the highest. Any other Int, including 0 or a negative value, falls to the else
        // branch and throws RuntimeException.
        16 -> SessionEvent.Drawing
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    /**
     * The when has no else, so each variant must have a branch here. For example, NeedPassword is
     * 4 bytes. Screen is 4 bytes plus the FfiConverterUInt size of each of its four fields.
     */
    override fun allocationSize(value: SessionEvent) = when (value) {
        is SessionEvent.Connected -> (
            4UL
            + FfiConverterString.allocationSize(value.hostName)
            + FfiConverterString.allocationSize(value.os)
            + FfiConverterString.allocationSize(value.level)
            + FfiConverterString.allocationSize(value.fingerprint)
            + FfiConverterOptionalString.allocationSize(value.versionWarning)
            )
        is SessionEvent.Screen -> (
            4UL
            + FfiConverterUInt.allocationSize(value.width)
            + FfiConverterUInt.allocationSize(value.height)
            + FfiConverterUInt.allocationSize(value.display)
            + FfiConverterUInt.allocationSize(value.displays)
            )
        is SessionEvent.Kind -> (
            4UL
            + FfiConverterString.allocationSize(value.kind)
            )
        is SessionEvent.Notice -> (
            4UL
            + FfiConverterString.allocationSize(value.text)
            )
        is SessionEvent.Chat -> (
            4UL
            + FfiConverterString.allocationSize(value.text)
            )
        is SessionEvent.Access -> (
            4UL
            + FfiConverterString.allocationSize(value.level)
            + FfiConverterOptionalString.allocationSize(value.note)
            )
        is SessionEvent.ControlRequested -> (
            4UL
            + FfiConverterUInt.allocationSize(value.id)
            + FfiConverterString.allocationSize(value.peer)
            )
        is SessionEvent.NeedPassword -> (
            4UL
            )
        is SessionEvent.FilesAllowed -> (
            4UL
            + FfiConverterBoolean.allocationSize(value.allowed)
            )
        is SessionEvent.KeyRemaps -> (
            4UL
            + FfiConverterBoolean.allocationSize(value.skip)
            )
        is SessionEvent.TerminalChanged -> (
            4UL
            )
        is SessionEvent.TerminalExit -> (
            4UL
            + FfiConverterOptionalInt.allocationSize(value.code)
            )
        is SessionEvent.DirListing -> (
            4UL
            + FfiConverterString.allocationSize(value.path)
            + FfiConverterSequenceTypeRemoteFile.allocationSize(value.entries)
            + FfiConverterOptionalString.allocationSize(value.error)
            )
        is SessionEvent.Transfer -> (
            4UL
            + FfiConverterUInt.allocationSize(value.id)
            + FfiConverterString.allocationSize(value.name)
            + FfiConverterBoolean.allocationSize(value.done)
            + FfiConverterOptionalString.allocationSize(value.error)
            + FfiConverterULong.allocationSize(value.bytes)
            + FfiConverterULong.allocationSize(value.total)
            )
        is SessionEvent.Closed -> (
            4UL
            + FfiConverterOptionalString.allocationSize(value.reason)
            )
        is SessionEvent.Drawing -> (
            4UL
            )
    }

    /**
     * buf needs at least allocationSize(value) bytes left. The tag numbers written here must be
     * the ones read expects.
     */
    override fun write(value: SessionEvent, buf: ByteBuffer) {
        when (value) {
            is SessionEvent.Connected -> {
                // Field order matches read for tag 1: hostName, os, level, fingerprint,
                // versionWarning.
                buf.putInt(1)
                FfiConverterString.write(value.hostName, buf)
                FfiConverterString.write(value.os, buf)
                FfiConverterString.write(value.level, buf)
                FfiConverterString.write(value.fingerprint, buf)
                FfiConverterOptionalString.write(value.versionWarning, buf)
            }
            is SessionEvent.Screen -> {
                // The four Screen fields follow the same order read uses.
                buf.putInt(2)
                FfiConverterUInt.write(value.width, buf)
                FfiConverterUInt.write(value.height, buf)
                FfiConverterUInt.write(value.display, buf)
                FfiConverterUInt.write(value.displays, buf)
            }
            is SessionEvent.Kind -> {
                buf.putInt(3)
                FfiConverterString.write(value.kind, buf)
            }
            is SessionEvent.Notice -> {
                buf.putInt(4)
                FfiConverterString.write(value.text, buf)
            }
            is SessionEvent.Chat -> {
                buf.putInt(5)
                FfiConverterString.write(value.text, buf)
            }
            is SessionEvent.Access -> {
                buf.putInt(6)
                FfiConverterString.write(value.level, buf)
                FfiConverterOptionalString.write(value.note, buf)
            }
            is SessionEvent.ControlRequested -> {
                // id goes before peer, as in read.
                buf.putInt(7)
                FfiConverterUInt.write(value.id, buf)
                FfiConverterString.write(value.peer, buf)
            }
            is SessionEvent.NeedPassword -> {
                // A variant with no fields writes only the 4-byte tag.
                buf.putInt(8)
                Unit
            }
            is SessionEvent.FilesAllowed -> {
                // Tags 9 and 10 each write a single Boolean.
                buf.putInt(9)
                FfiConverterBoolean.write(value.allowed, buf)
            }
            is SessionEvent.KeyRemaps -> {
                buf.putInt(10)
                FfiConverterBoolean.write(value.skip, buf)
            }
            is SessionEvent.TerminalChanged -> {
                buf.putInt(11)
                Unit
            }
            is SessionEvent.TerminalExit -> {
                buf.putInt(12)
                // TerminalExit writes only its optional code after the tag.
                FfiConverterOptionalInt.write(value.code, buf)
            }
            is SessionEvent.DirListing -> {
                buf.putInt(13)
                FfiConverterString.write(value.path, buf)
                // entries goes between path and error, the place read expects it.
                FfiConverterSequenceTypeRemoteFile.write(value.entries, buf)
                FfiConverterOptionalString.write(value.error, buf)
            }
            is SessionEvent.Transfer -> {
                // Tag 14 writes its six fields in read's order, with bytes and total last.
                buf.putInt(14)
                FfiConverterUInt.write(value.id, buf)
                FfiConverterString.write(value.name, buf)
                FfiConverterBoolean.write(value.done, buf)
                FfiConverterOptionalString.write(value.error, buf)
                FfiConverterULong.write(value.bytes, buf)
                FfiConverterULong.write(value.total, buf)
            }
            is SessionEvent.Closed -> {
                buf.putInt(15)
                // Closed writes only the optional reason after the tag.
                FfiConverterOptionalString.write(value.reason, buf)
            }
            is SessionEvent.Drawing -> {
                // Drawing writes only its tag, 16, the highest value read accepts.
                buf.putInt(16)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
