package com.dradedex.agent.core.capability

/** Whether a capability can be used now. */
sealed interface CapabilityStatus {
    data object Available : CapabilityStatus
    /** Usable only in part, or not yet; [reason] says why. */
    data class Degraded(val reason: String) : CapabilityStatus
    data class Unavailable(val reason: String) : CapabilityStatus
}
