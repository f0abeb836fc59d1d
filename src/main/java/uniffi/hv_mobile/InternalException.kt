package uniffi.hv_mobile

/**
 * @suppress
 */
public class InternalException(message: String) : kotlin.Exception(message)
