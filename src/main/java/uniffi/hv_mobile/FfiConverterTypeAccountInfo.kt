/*
 * Serializes an AccountInfo record into a shared ByteBuffer and back, as five length-prefixed
 * UTF-8 strings followed by one boolean. read, write and allocationSize must visit the fields in
 * the same fixed order, because the bytes carry no field names; moving one field shifts every
 * field after it.
 */
package uniffi.hv_mobile

import java.nio.ByteBuffer

object FfiConverterTypeAccountInfo: FfiConverterRustBuffer<AccountInfo> {
    override fun read(buf: ByteBuffer): AccountInfo {
        return AccountInfo(
            serverUrl = FfiConverterString.read(buf),
            token = FfiConverterString.read(buf),
            username = FfiConverterString.read(buf),
            role = FfiConverterString.read(buf),
            accountName = FfiConverterString.read(buf),
            personal = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total is an upper bound: each string reserves 4 bytes plus 3 per UTF-16 char, so a
     * 10-char username reserves 34 bytes even if it encodes to only 10.
     */
    override fun allocationSize(value: AccountInfo) = (
            FfiConverterString.allocationSize(value.serverUrl) +
            FfiConverterString.allocationSize(value.token) +
            FfiConverterString.allocationSize(value.username) +
            FfiConverterString.allocationSize(value.role) +
            FfiConverterString.allocationSize(value.accountName) +
            FfiConverterBoolean.allocationSize(value.personal)
    )

    override fun write(value: AccountInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.serverUrl, buf)
        FfiConverterString.write(value.token, buf)
        FfiConverterString.write(value.username, buf)
        FfiConverterString.write(value.role, buf)
        FfiConverterString.write(value.accountName, buf)
        FfiConverterBoolean.write(value.personal, buf)
    }
}
