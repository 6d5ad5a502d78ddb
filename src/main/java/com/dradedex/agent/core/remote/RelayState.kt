package com.dradedex.agent.core.remote

/** Where the relay pairing stands, as the settings page shows it. */
sealed interface RelayState {
    /** No gateway paired. */
    data object Unpaired : RelayState

    /** Paired with [gateway]; remote callers reach the phone at [address]. */
    data class Paired(val gateway: String, val address: String) : RelayState

    /** The last pairing step failed, told in [message]. */
    data class Failed(val message: String) : RelayState
}
