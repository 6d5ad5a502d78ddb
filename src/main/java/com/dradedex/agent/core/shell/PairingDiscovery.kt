package com.dradedex.agent.core.shell

/** The search for the Wireless debugging pairing service. */
sealed interface PairingDiscovery {
    /** Not searching. */
    data object Off : PairingDiscovery

    /** Searching; no pairing service is advertised yet. */
    data object Searching : PairingDiscovery

    /** The pairing dialog is open on [port]. */
    data class Found(val port: Int) : PairingDiscovery
}
