/*
 * poll calls receive this callback type, and it gets back their data and a poll result.
 */
package uniffi.hv_mobile

public interface UniffiRustFutureContinuationCallback: com.sun.jna.Callback {
    public fun callback(`data`: Long,`pollResult`: Byte,);
}
