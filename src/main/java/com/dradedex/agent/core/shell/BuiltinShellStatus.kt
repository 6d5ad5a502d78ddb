package com.dradedex.agent.core.shell

/** Where the built-in shell (Wireless debugging to the helper) stands. */
sealed interface BuiltinShellStatus {
    /** Never paired with this phone's Wireless debugging. */
    data object NotPaired : BuiltinShellStatus

    /** Paired; no connection is up and none is being made. */
    data object Idle : BuiltinShellStatus

    /** A pairing code is being exchanged. */
    data object Pairing : BuiltinShellStatus

    /** Connecting and starting the helper. */
    data object Connecting : BuiltinShellStatus

    /** The helper is up and handed back. */
    data object Running : BuiltinShellStatus

    /** The last attempt failed for [reason]. */
    data class Failed(val reason: BuiltinShellFailure) : BuiltinShellStatus
}

/** Why a pairing or connect attempt failed. */
enum class BuiltinShellFailure {
    /** The pairing code was refused. */
    WrongCode,

    /** Wireless debugging could not be reached (off, or no Wi-Fi). */
    Unreachable,

    /** The connection was made but the helper never handed itself back. */
    HelperNoShow,

    /** The debugging connection was refused or dropped. */
    Refused,
}
