package uniffi.hv_mobile

/**
 * Tag passed to constructors that wrap an existing Rust handle.
 */
object UniffiWithHandle
