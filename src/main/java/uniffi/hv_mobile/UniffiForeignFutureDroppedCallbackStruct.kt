/*
 * JNA structure pairing a Long handle with a nullable dropped callback. JNA lays the fields out in
 * the declared order, and they default to zero and null.
 */
package uniffi.hv_mobile

import com.sun.jna.Structure

/**
 * Contains the dropped callback function and data for a foreign future.
 */
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
    /**
     * Because it implements Structure.ByValue, JNA passes this subclass as a whole struct, not as
     * a pointer.
     */
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(handle, free), Structure.ByValue

    /**
     * Overwrites both fields from another instance, one field at a time.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
    }
}
