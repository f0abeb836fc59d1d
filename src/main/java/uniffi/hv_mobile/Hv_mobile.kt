/*
 * Bridges Kotlin calls into the hv_mobile native library and back. Outbound calls go through
 * uniffiRustCall or uniffiRustCallWithError, which give a fresh UniffiRustCallStatus to the native
 * function and then turn any non-success status into a thrown exception. remoteJoin and
 * remoteParent follow this path, with their string arguments lowered and their results lifted.
 * Inbound callbacks use the uniffiTraitInterfaceCall helpers, which catch Kotlin exceptions and
 * record them in the caller's status as a code and an error buffer. Loading is checked first:
 * uniffiEnsureInitialized forces the integrity library, whose initializer compares the contract
 * version and every API checksum before UniffiLib is touched.
 */
package uniffi.hv_mobile

internal const val IDX_CALLBACK_FREE = 0

private inline fun <U, reified E: Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // A new status is made for each call, so nothing left by an earlier call can affect this
    // check.
    val status = UniffiRustCallStatus()
    // The native function writes its outcome into status. The value it returns is kept, but it is
    // handed back only after the check below passes.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun<E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // isSuccess is tested first, so the common path returns without reading error_buf.
    if (status.isSuccess) {
        return
    } else if (status.isError) {
        // lift decodes error_buf into the caller's declared error type E, so the caller sees that
        // typed exception rather than InternalException.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer carries the panic message as a string, and that string becomes
            // the InternalException message.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // This is used for calls declared without an error type. The null handler is typed to
    // InternalException, so that is the only error type this path can lift.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

// Callback return codes
internal const val UNIFFI_CALLBACK_SUCCESS: Byte = 0
internal const val UNIFFI_CALLBACK_ERROR: Byte = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR: Byte = 2

/**
 * Runs a Kotlin implementation on behalf of native code. Caught exceptions are reported through
 * callStatus as codes and buffers rather than rethrown to the native caller.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        // makeCall runs the implementation and writeReturn stores its result. On success, this
        // function leaves callStatus untouched.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // The reified E makes this runtime type check possible. An exception of the declared type
        // is treated as an expected error: code 1, with the exception serialized by lowerError.
        if (e is E) {
            callStatus.code = UNIFFI_CALLBACK_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            // Serialize the stack trace, falling back to an empty string
            val err = try {
                e.stackTraceToString()
            } catch (_: kotlin.Throwable) {
                ""
            }
            // Any other exception is reported as code 2, with its stack trace text as the message.
            // If producing the trace failed, the message is empty.
            callStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

// Initial value and increment amount for handles. 
// These ensure that Kotlin-generated handles always have the lowest bit set
internal const val UNIFFI_HANDLEMAP_INITIAL = 1L
internal const val UNIFFI_HANDLEMAP_DELTA = 2L

/**
 * This variant is for callbacks with no declared error type. Every caught Exception is reported as
 * UNIFFI_CALLBACK_UNEXPECTED_ERROR with its stack trace, and UNIFFI_CALLBACK_ERROR is never set.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Serialize the stack trace, falling back to an empty string
        val err = try {
            e.stackTraceToString()
        } catch (_: kotlin.Throwable) {
            ""
        }
        callStatus.code = UNIFFI_CALLBACK_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}
/**
 * Looks up a JVM system property named after the component. For componentName hv_mobile the key is
 * uniffi.component.hv_mobile.libraryOverride. When that property is unset, the plain name
 * hv_mobile is returned.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    return libOverride ?: "hv_mobile"
}

/**
 * Compares the version these bindings expect with the version the loaded library reports. Any
 * difference throws, and because this runs before uniffiCheckApiChecksums, a version mismatch is
 * reported ahead of checksum errors.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 30
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_hv_mobile_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Each exported checksum function returns an Int, and only its low 16 bits are compared, so a
 * returned 0x12345 is checked as 0x2345. The checks run in order and stop at the first mismatch,
 * which throws RuntimeException. The constructor check comes last, so a mismatched function or
 * method is reported first.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if ((lib.uniffi_hv_mobile_checksum_func_remote_join() and 0xffff) != 53442) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_func_remote_parent() and 0xffff) != 63881) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_browser_login() and 0xffff) != 27565) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_computers() and 0xffff) != 1184) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_connect() and 0xffff) != 49094) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_login() and 0xffff) != 44143) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_logout() and 0xffff) != 57887) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_power() and 0xffff) != 28096) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_public_relay() and 0xffff) != 10881) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_core_version() and 0xffff) != 39802) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_answer_control() and 0xffff) != 64778) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_can_draw() and 0xffff) != 50160) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_chat() and 0xffff) != 60625) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_clear_drawing() and 0xffff) != 50767) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_clear_my_drawing() and 0xffff) != 55116) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_click() and 0xffff) != 3616) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_ctrl_alt_del() and 0xffff) != 50978) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_disconnect() and 0xffff) != 2714) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_download() and 0xffff) != 49610) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_draw() and 0xffff) != 57791) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_drawing() and 0xffff) != 4923) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_erase_at() and 0xffff) != 58961) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_key() and 0xffff) != 3011) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_list_dir() and 0xffff) != 17584) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_pointer_button() and 0xffff) != 41620) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_pointer_move() and 0xffff) != 49072) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_release_all() and 0xffff) != 6627) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_request_control() and 0xffff) != 45572) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_request_keyframe() and 0xffff) != 39726) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_scroll() and 0xffff) != 46425) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_select_display() and 0xffff) != 61524) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_set_clipboard() and 0xffff) != 21408) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_set_media() and 0xffff) != 18400) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_set_skip_key_remaps() and 0xffff) != 5963) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_terminal_input() and 0xffff) != 57015) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_terminal_key() and 0xffff) != 25341) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_terminal_resize() and 0xffff) != 41919) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_terminal_screen() and 0xffff) != 346) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_terminal_scroll() and 0xffff) != 14708) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_type_text() and 0xffff) != 30500) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_undo_drawing() and 0xffff) != 17655) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_session_upload() and 0xffff) != 11837) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_sessionlistener_on_event() and 0xffff) != 53285) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_sessionlistener_on_video() and 0xffff) != 38965) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_sessionlistener_on_audio() and 0xffff) != 19572) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_sessionlistener_on_clipboard() and 0xffff) != 46451) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_method_urlopener_open() and 0xffff) != 9236) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if ((lib.uniffi_hv_mobile_checksum_constructor_core_new() and 0xffff) != 56320) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

internal const val UNIFFI_CALL_SUCCESS: Byte = 0

internal const val UNIFFI_CALL_ERROR: Byte = 1

internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * Runs block with the receiver, then calls destroy in the finally clause, whether block returned
 * or threw. A null receiver skips destroy. Exceptions from destroy are swallowed, so they never
 * replace block's result or block's own exception.
 */
inline fun<T: Disposable?, R> T.use(block: (T) -> R): R {
    try {
        return block(this)
    } finally {
        try {
            // Errors while destroying are ignored
            this?.destroy()
        } catch (e: Throwable) {
        }
    }
}

/**
 * Uses java.lang.ref.Cleaner when it is available, otherwise falls back to the JNA cleaner.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Class.forName only probes whether the class exists. If the runtime lacks it, the
        // ClassNotFoundException selects the JNA-based cleaner instead. Other exceptions are not
        // caught here.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

/**
 * Accessing each object runs its initializer once. The integrity library goes first, so version
 * and checksum mismatches throw before UniffiLib is loaded.
 */
internal fun uniffiEnsureInitialized() {
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

/**
 * Both strings are lowered into native buffers and passed, with the status, to the native
 * function. The returned buffer is lifted back to a String only after uniffiRustCall finds the
 * status successful; on failure an exception is thrown instead.
 */
fun remoteJoin(dir: String, name: String): String {
    return FfiConverterString.lift(
    uniffiRustCall() { uniffiRustCallStatus -> 
    UniffiLib.uniffi_hv_mobile_fn_func_remote_join(
        FfiConverterString.lower(dir),FfiConverterString.lower(name),
        uniffiRustCallStatus
    )
})}

/**
 * Follows the same path as remoteJoin, with a single string argument.
 */
fun remoteParent(path: String): String {
    return FfiConverterString.lift(
    uniffiRustCall() { uniffiRustCallStatus -> 
    UniffiLib.uniffi_hv_mobile_fn_func_remote_parent(
        FfiConverterString.lower(path),
        uniffiRustCallStatus
    )
})}
