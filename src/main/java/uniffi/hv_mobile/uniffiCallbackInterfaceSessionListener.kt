/*
 * Routes calls from the native library into Kotlin SessionListener objects. register hands the
 * vtable to the native init function, and later callbacks arrive with a Long handle that each
 * entry resolves through FfiConverterTypeSessionListener.handleMap. uniffiFree and uniffiClone
 * remove or duplicate map entries. onEvent, onVideo, onAudio and onClipboard each lift their
 * buffer argument, call the listener, and report any Exception through the call status instead of
 * throwing across the native boundary.
 */
package uniffi.hv_mobile

import com.sun.jna.Pointer

/**
 * @suppress
 */
internal object uniffiCallbackInterfaceSessionListener {
  /**
   * Entries follow the struct's field order: free, clone, then the four listener methods in
   * sequence.
   */
  internal var vtable: UniffiVTableCallbackInterfaceSessionListener.UniffiByValue =
  UniffiVTableCallbackInterfaceSessionListener.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onEvent,
        onVideo,
        onAudio,
        onClipboard,
        )

  /**
   * The vtable is a ByValue structure, so the native function receives a copy of the callback
   * table's contents at this call.
   */
  internal fun register(lib: UniffiLib) {
  lib.uniffi_hv_mobile_fn_init_callback_vtable_sessionlistener(vtable)
  }

// Implementation of `uniffiFree` function
 object uniffiFree: UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
    FfiConverterTypeSessionListener.handleMap.remove(handle)  }
}

 object uniffiClone: UniffiCallbackInterfaceClone {
  @Throws(InternalException::class)
  override fun callback(handle: Long): Long {
    return FfiConverterTypeSessionListener.handleMap.clone(handle)  }
}

 object onEvent: UniffiCallbackInterfaceSessionListenerMethod0 {
    override fun callback(
        `uniffiHandle`: Long,
        `event`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ) {
    // The lookup sits outside the try, so only failures in lifting the argument or in the listener
    // call itself reach uniffiCallStatus.
    val uniffiObj = FfiConverterTypeSessionListener.handleMap.get(uniffiHandle)
    val makeCall = { ->
        uniffiObj.`onEvent`(
            FfiConverterTypeSessionEvent.lift(`event`),
        )
    }
    // Listener methods return Unit, so nothing is written back to the native side.
    val writeReturn = { _: Unit -> Unit }
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // Turning the trace into text is guarded so the status code and buffer are still set even
        // if that step throws.
        val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
        // Only Exception is caught; an Error thrown by the listener is not reported through the
        // status.
        uniffiCallStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
        uniffiCallStatus.error_buf = FfiConverterString.lower(err)
    }
    }
}

 object onVideo: UniffiCallbackInterfaceSessionListenerMethod1 {
    override fun callback(
        `uniffiHandle`: Long,
        `data`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ) {
    val uniffiObj = FfiConverterTypeSessionListener.handleMap.get(uniffiHandle)
    val makeCall = { ->
        uniffiObj.`onVideo`(
            FfiConverterByteArray.lift(`data`),
        )
    }
    val writeReturn = { _: Unit -> Unit }
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
        uniffiCallStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
        uniffiCallStatus.error_buf = FfiConverterString.lower(err)
    }
    }
}

 object onAudio: UniffiCallbackInterfaceSessionListenerMethod2 {
    override fun callback(
        `uniffiHandle`: Long,
        `opus`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ) {
    val uniffiObj = FfiConverterTypeSessionListener.handleMap.get(uniffiHandle)
    val makeCall = { ->
        uniffiObj.`onAudio`(
            FfiConverterOptionalByteArray.lift(`opus`),
        )
    }
    val writeReturn = { _: Unit -> Unit }
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
        uniffiCallStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
        uniffiCallStatus.error_buf = FfiConverterString.lower(err)
    }
    }
}

 object onClipboard: UniffiCallbackInterfaceSessionListenerMethod3 {
    override fun callback(
        `uniffiHandle`: Long,
        `text`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ) {
    // As in onEvent, a failure in handleMap.get here is not converted into a status code.
    val uniffiObj = FfiConverterTypeSessionListener.handleMap.get(uniffiHandle)
    val makeCall = { ->
        uniffiObj.`onClipboard`(
            FfiConverterString.lift(`text`),
        )
    }
    val writeReturn = { _: Unit -> Unit }
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
        uniffiCallStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
        uniffiCallStatus.error_buf = FfiConverterString.lower(err)
    }
    }
}
}
