package com.dradedex.agent.settings

import kotlinx.serialization.Serializable

/**
 * The remote relay as the settings page shows it: whether it is on, whether relay callers may use
 * the device tools, the [gateway] paired with ("" when unpaired), and the [address] remote callers
 * reach this phone at through it.
 */
@Serializable
data class RelayConfig(
    val enabled: Boolean = false,
    val deviceAccess: Boolean = false,
    val gateway: String = "",
    val address: String = "",
    val deviceId: String = "",
) {
    val paired: Boolean get() = gateway.isNotEmpty()
}
