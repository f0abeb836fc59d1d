/*
 * Encodes each ConnectTarget variant as a 4-byte tag (1 Direct, 2 Account, 3 Relay) followed by
 * that variant's fields in a fixed order. read switches on the tag to choose which field
 * converters to run. Account nests a whole AccountInfo record inline. The tag numbers in read and
 * write must agree, since the tag alone tells read which fields follow.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeConnectTarget : FfiConverterRustBuffer<ConnectTarget>{
    override fun read(buf: ByteBuffer): ConnectTarget {
        // An unknown tag, such as 4, means the bytes are not a ConnectTarget, so the throw stops
        // reading instead of misreading the bytes that follow.
        return when(buf.getInt()) {
            1 -> ConnectTarget.Direct(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> ConnectTarget.Account(
                FfiConverterTypeAccountInfo.read(buf),
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            3 -> ConnectTarget.Relay(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: ConnectTarget): ULong {
        // The 4UL in each branch reserves the tag Int; for example, Direct with address "a" and an
        // empty password reserves 4 + 7 + 4 = 15 bytes.
        return when(value) {
            is ConnectTarget.Direct -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.address)
                + FfiConverterString.allocationSize(value.password)
            )
            is ConnectTarget.Account -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterTypeAccountInfo.allocationSize(value.account)
                + FfiConverterString.allocationSize(value.device)
                + FfiConverterOptionalString.allocationSize(value.password)
            )
            is ConnectTarget.Relay -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.device)
                + FfiConverterOptionalString.allocationSize(value.password)
            )
        }
    }

    override fun write(value: ConnectTarget, buf: ByteBuffer) {
        when(value) {
            is ConnectTarget.Direct -> {
                // This tag must equal the one read maps to Direct.
                buf.putInt(1)
                FfiConverterString.write(value.address, buf)
                FfiConverterString.write(value.password, buf)
                Unit
            }
            is ConnectTarget.Account -> {
                // The nested AccountInfo is written with no length of its own, so the device
                // string begins right after its closing boolean.
                buf.putInt(2)
                FfiConverterTypeAccountInfo.write(value.account, buf)
                FfiConverterString.write(value.device, buf)
                FfiConverterOptionalString.write(value.password, buf)
                Unit
            }
            is ConnectTarget.Relay -> {
                buf.putInt(3)
                FfiConverterString.write(value.device, buf)
                FfiConverterOptionalString.write(value.password, buf)
                Unit
            }
        }
    }

}
