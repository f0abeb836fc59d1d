/*
 * Supplies lift and lower for every converter whose FFI form is RustBuffer.ByValue, by delegating
 * to liftFromRustBuffer and lowerIntoRustBuffer.
 */
package uniffi.hv_mobile

/**
 * @suppress
 */
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        return liftFromRustBuffer(value)
    }
    override fun lower(value: KotlinType): RustBuffer.ByValue {
        return lowerIntoRustBuffer(value)
    }
}
