package com.dradedex.agent.core.shell

import kotlinx.coroutines.flow.StateFlow

/** The built-in shell engine as pairing and setup see it. */
interface BuiltinShellControl {
    val status: StateFlow<BuiltinShellStatus>
    val pairingDiscovery: StateFlow<PairingDiscovery>

    /** Pair with [code] on [port], or on the discovered pairing port when null; returns when done. */
    suspend fun startPairing(code: String, port: Int?)

    /** Start looking for the pairing service. */
    fun startDiscovery()

    fun stopDiscovery()

    /** Try the connection again after a failure. */
    fun retry()
}
