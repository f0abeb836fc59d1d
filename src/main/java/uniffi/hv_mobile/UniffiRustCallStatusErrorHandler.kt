package uniffi.hv_mobile

// Implementations of this interface convert CALL_ERROR buffers into
// Kotlin-specific Throwables.
public interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * UniffiNullRustCallStatusErrorHandler frees error_buf itself before returning its exception.
     */
    public fun lift(error_buf: RustBuffer.ByValue): E;
}
