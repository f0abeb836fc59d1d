/*
 * Routes native calls on the UrlOpener callback table to Kotlin UrlOpener objects held in
 * FfiConverterTypeUrlOpener.handleMap: register installs the vtable, the free and clone entries
 * drop or duplicate map entries, and open lifts the URL string and calls the object, reporting
 * exceptions through the call status.
 */
package uniffi.hv_mobile

import com.sun.jna.Pointer

/**
 * @suppress
 */
internal object uniffiCallbackInterfaceUrlOpener {
  internal var vtable: UniffiVTableCallbackInterfaceUrlOpener.UniffiByValue =
  UniffiVTableCallbackInterfaceUrlOpener.UniffiByValue(
        uniffiFree,
        uniffiClone,
        `open`,
        )

  internal fun register(lib: UniffiLib) {
  lib.uniffi_hv_mobile_fn_init_callback_vtable_urlopener(vtable)
  }

// Implementation of `uniffiFree` function
 object uniffiFree: UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
    FfiConverterTypeUrlOpener.handleMap.remove(handle)  }
}

 object uniffiClone: UniffiCallbackInterfaceClone {
  @Throws(InternalException::class)
  override fun callback(handle: Long): Long {
    return FfiConverterTypeUrlOpener.handleMap.clone(handle)  }
}

 object `open`: UniffiCallbackInterfaceUrlOpenerMethod0 {
    override fun callback(
        `uniffiHandle`: Long,
        `url`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    ) {
    // Resolved before the try, so a bad handle is not turned into a status error.
    val uniffiObj = FfiConverterTypeUrlOpener.handleMap.get(uniffiHandle)
    val makeCall = { ->
        uniffiObj.`open`(
            FfiConverterString.lift(`url`),
        )
    }
    val writeReturn = { _: Unit -> Unit }
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // Guarded so the status is still set if formatting the trace throws.
        val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
        uniffiCallStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
        uniffiCallStatus.error_buf = FfiConverterString.lower(err)
    }
    }
}
}
