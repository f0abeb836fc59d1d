package uniffi.hv_mobile

// The cleaner interface for Object finalization code.
//
// The cleaner registers objects and returns cleanables, defined here as
// `UniffiCleaner` with a `UniffiCleaner.Cleanable`.
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): Cleanable

    /**
     * The empty companion lets implementations be attached as extension members.
     */
    companion object
}
