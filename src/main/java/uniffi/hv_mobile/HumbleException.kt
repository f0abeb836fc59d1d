package uniffi.hv_mobile

sealed class HumbleException(message: String): Exception(message) {
        // Each variant is a nested class
    // Flat enums carries a string error message, so no special implementation is necessary.
    class Failed(message: String) : HumbleException(message)
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<HumbleException> {
        /**
         * An error buffer from a failed Rust call is decoded into a HumbleException variant here.
         */
        override fun lift(error_buf: RustBuffer.ByValue): HumbleException = FfiConverterTypeHumbleError.lift(error_buf)
    }
}
