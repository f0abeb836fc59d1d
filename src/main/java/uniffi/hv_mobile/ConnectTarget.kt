package uniffi.hv_mobile

/**
 * How to reach a remote machine.
 */
sealed class ConnectTarget {

    /** Connects straight to an address. */
    data class Direct(
        val address: String,
        val password: String,
    ) : ConnectTarget() {
        /**
         * An empty companion object lets callers attach static-style extension functions, for
         * example ConnectTarget.Direct.parse(). Direct is the only target whose password is never
         * null.
         */
        companion object
    }

    /** Connects to a device through a relay. */
    data class Relay(
        val device: String,
        val password: String?,
    ) : ConnectTarget() {
        companion object
    }

    /** Connects to a device belonging to the given account. */
    data class Account(
        val account: AccountInfo,
        val device: String,
        val password: String?,
    ) : ConnectTarget() {
        companion object
    }

    companion object
}
