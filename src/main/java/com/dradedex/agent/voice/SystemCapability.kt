package com.dradedex.agent.voice

/**
 * What the device's own recognizer offers: [available] when a recognition service is installed,
 * [onDevice] when it can recognize offline, [silent] when the last attempt got no answer from it.
 */
data class SystemCapability(
    val available: Boolean,
    val onDevice: Boolean,
    val silent: Boolean = false,
)
