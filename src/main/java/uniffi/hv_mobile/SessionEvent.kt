package uniffi.hv_mobile

/**
 * Sealed, so a `when` over SessionEvent can be exhaustive, and adding a subclass breaks every such
 * `when` that has no `else` branch.
 */
sealed class SessionEvent {
    /**
     * Handshake finished and login succeeded with the negotiated auth level.
     */
    data class Connected(
        val hostName: String, 
        val os: String, 
        val level: String, 
        val fingerprint: String, 
        val versionWarning: kotlin.String?
    ) : SessionEvent() {
        /**
         * An empty companion gives extension functions a receiver, as in
         * `SessionEvent.Connected.Companion`; removing it breaks any extension declared on it.
         */
        companion object
    }
    /**
     * A notice message from the host.
     */
    data class Notice(
        val text: kotlin.String, 
    ) : SessionEvent() {
        companion object
    }
    /**
     * The host wants to control this device.
     */
    data class ControlRequested(
        /**
         * Correlation id of the request.
         */
        val `id`: kotlin.UInt, 
        /**
         * Display name of the requesting peer.
         */
        val `peer`: kotlin.String
    ) : SessionEvent() {
        companion object
    }
    /**
     * Password is required (auth level `permanent` or
     * `password`).
     */
    object NeedPassword : SessionEvent() 
    
    /**
     * The host's effective permissions: `view` (watch-only), `full`
     * (desktop control), or `files-only` (file management without the desktop
     * session).
     */
    data class Access(
        val level: kotlin.String, 
        /**
         * Why the desktop is off, if the host gave a reason.
         */
        val note: kotlin.String?
    ) : SessionEvent() {
        companion object
    }
    /**
     * Access mode the host advertised; a fast precursor to
     * [`SessionEvent::Access`].
     */
    data class Kind(
        val kind: kotlin.String, 
    ) : SessionEvent() {
        companion object
    }
    /**
     * Carries no payload, so one shared instance stands for every occurrence; match it with `is`
     * or `==`.
     */
    object Drawing : SessionEvent() 
    /**
     * Remote frame dimensions, emitted after `Drawing`.
     */
    data class Screen(
        val width: kotlin.UInt, 
        val height: kotlin.UInt, 
        val display: kotlin.UInt, 
        val displays: kotlin.UInt
    ) : SessionEvent() {
        companion object
    }
    
    /**
     * Whether the host allows file access.
     */
    data class FilesAllowed(
        val allowed: kotlin.Boolean, 
    ) : SessionEvent() {
        companion object
    }
    /**
     * Whether key remaps are skipped.
     */
    data class KeyRemaps(
        val skip: kotlin.Boolean, 
    ) : SessionEvent() {
        companion object
    }
    /**
     * The terminal state changed.
     *
     * Note this event carries **no bytes**.
     */
    object TerminalChanged : SessionEvent() 
    /**
     * The terminal channel finished; `code` is the exit code, if any.
     */
    data class TerminalExit(
        val code: kotlin.Int?, 
    ) : SessionEvent() {
        /**
         * A null code means no exit code was given, which is not the same as exit code 0.
         */
        companion object
    }
    /**
     * A directory listing. `error` is set if the listing failed.
     */
    data class DirListing(
        val path: kotlin.String, 
        val entries: List<RemoteFile>, 
        val error: kotlin.String?
    ) : SessionEvent() {
        companion object
    }
    /**
     * Transfer progress — `done` means finished, `error` that it failed.
     */
    data class Transfer(
        val id: kotlin.UInt, 
        val name: kotlin.String, 
        val done: kotlin.Boolean, 
        val error: kotlin.String?, 
        val bytes: kotlin.ULong, 
        val total: kotlin.ULong
    ) : SessionEvent() {
        /**
         * Progress is bytes / total, so 512 of 2048 gives 25%; check that total is non-zero first,
         * because ULong division by zero throws.
         */
        companion object
    }
    /**
     * A chat line the peer sent.
     */
    data class Chat(
        val text: kotlin.String, 
    ) : SessionEvent() {
        companion object
    }
    /**
     * The connection ended, with an optional reason.
     */
    data class Closed(
        val reason: kotlin.String?, 
    ) : SessionEvent() {
        companion object
    }
    
    companion object
}
