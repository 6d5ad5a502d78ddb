package com.dradedex.agent.core.cap.sandbox

/** Where the Linux sandbox stands. */
sealed interface SandboxStatus {
    /** No rootfs yet. */
    data object NotInstalled : SandboxStatus

    /** Installing, at [step] and [percent]. */
    data class Installing(val step: String, val percent: Int) : SandboxStatus

    /** Usable; [network] tells whether commands may go online. */
    data class Ready(val network: Boolean) : SandboxStatus

    /** This device can't run it. */
    data class Unsupported(val reason: String) : SandboxStatus

    /** An install or repair failed. */
    data class Broken(val reason: String) : SandboxStatus
}
