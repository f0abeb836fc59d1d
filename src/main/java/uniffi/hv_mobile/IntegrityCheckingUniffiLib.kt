/*
 * Binds the hv_mobile native library's checksum and contract-version functions through JNA and
 * verifies them once, when the object is first used. Native.register attaches every external
 * function in this object to the library named by findLibraryName. The init block then runs the
 * version check, followed by all the checksum checks in Hv_mobile.kt. A mismatch throws inside the
 * initializer, so the object never finishes initializing, and, as with any JVM static initializer,
 * later uses of it fail as well.
 */
package uniffi.hv_mobile

import com.sun.jna.Native

internal object IntegrityCheckingUniffiLib {
    /**
     * Registration has to come first: the checks call external functions, and those have no native
     * binding until Native.register has run.
     */
    init {
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("hv_mobile"))
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }

    /**
     * Calling this forces the init block above to run. The empty body is enough, because any
     * access to the object triggers initialization.
     */
    internal fun ensureInitialized() {
        // No-op
    }
    /**
     * JNA binds each external declaration to the native symbol of the same name. Each one returns
     * the checksum that uniffiCheckApiChecksums masks and compares.
     */
    external fun uniffi_hv_mobile_checksum_constructor_core_new(
): Int

external fun uniffi_hv_mobile_checksum_func_remote_join(
): Int

external fun uniffi_hv_mobile_checksum_func_remote_parent(
): Int

external fun uniffi_hv_mobile_checksum_method_core_browser_login(
): Int

external fun uniffi_hv_mobile_checksum_method_core_computers(
): Int

external fun uniffi_hv_mobile_checksum_method_core_connect(
): Int

external fun uniffi_hv_mobile_checksum_method_core_login(
): Int

external fun uniffi_hv_mobile_checksum_method_core_logout(
): Int

external fun uniffi_hv_mobile_checksum_method_core_power(
): Int

external fun uniffi_hv_mobile_checksum_method_core_public_relay(
): Int

external fun uniffi_hv_mobile_checksum_method_core_version(
): Int

external fun uniffi_hv_mobile_checksum_method_session_answer_control(
): Int

external fun uniffi_hv_mobile_checksum_method_session_can_draw(
): Int

external fun uniffi_hv_mobile_checksum_method_session_chat(
): Int

external fun uniffi_hv_mobile_checksum_method_session_clear_drawing(
): Int

external fun uniffi_hv_mobile_checksum_method_session_clear_my_drawing(
): Int

external fun uniffi_hv_mobile_checksum_method_session_click(
): Int

external fun uniffi_hv_mobile_checksum_method_session_ctrl_alt_del(
): Int

external fun uniffi_hv_mobile_checksum_method_session_disconnect(
): Int

external fun uniffi_hv_mobile_checksum_method_session_download(
): Int

external fun uniffi_hv_mobile_checksum_method_session_draw(
): Int

external fun uniffi_hv_mobile_checksum_method_session_drawing(
): Int

external fun uniffi_hv_mobile_checksum_method_session_erase_at(
): Int

external fun uniffi_hv_mobile_checksum_method_session_key(
): Int

external fun uniffi_hv_mobile_checksum_method_session_list_dir(
): Int

external fun uniffi_hv_mobile_checksum_method_session_pointer_button(
): Int

external fun uniffi_hv_mobile_checksum_method_session_pointer_move(
): Int

external fun uniffi_hv_mobile_checksum_method_session_release_all(
): Int

external fun uniffi_hv_mobile_checksum_method_session_request_control(
): Int

external fun uniffi_hv_mobile_checksum_method_session_request_keyframe(
): Int

external fun uniffi_hv_mobile_checksum_method_session_scroll(
): Int

external fun uniffi_hv_mobile_checksum_method_session_select_display(
): Int

external fun uniffi_hv_mobile_checksum_method_session_set_clipboard(
): Int

external fun uniffi_hv_mobile_checksum_method_session_set_media(
): Int

external fun uniffi_hv_mobile_checksum_method_session_set_skip_key_remaps(
): Int

external fun uniffi_hv_mobile_checksum_method_session_terminal_input(
): Int

external fun uniffi_hv_mobile_checksum_method_session_terminal_key(
): Int

external fun uniffi_hv_mobile_checksum_method_session_terminal_resize(
): Int

external fun uniffi_hv_mobile_checksum_method_session_terminal_screen(
): Int

external fun uniffi_hv_mobile_checksum_method_session_terminal_scroll(
): Int

external fun uniffi_hv_mobile_checksum_method_session_type_text(
): Int

external fun uniffi_hv_mobile_checksum_method_session_undo_drawing(
): Int

external fun uniffi_hv_mobile_checksum_method_session_upload(
): Int

external fun uniffi_hv_mobile_checksum_method_sessionlistener_on_event(
): Int

external fun uniffi_hv_mobile_checksum_method_sessionlistener_on_video(
): Int

external fun uniffi_hv_mobile_checksum_method_sessionlistener_on_audio(
): Int

external fun uniffi_hv_mobile_checksum_method_sessionlistener_on_clipboard(
): Int

external fun uniffi_hv_mobile_checksum_method_urlopener_open(
): Int

/**
 * Returns the library's contract version, which uniffiCheckContractApiVersion reads before any
 * checksum is checked.
 */
external fun ffi_hv_mobile_uniffi_contract_version(
): Int

}
