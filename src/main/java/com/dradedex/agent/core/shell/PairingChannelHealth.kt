package com.dradedex.agent.core.shell

/** How well the pairing-prompt notification channel can reach the user. */
enum class PairingChannelHealth {
    /** Heads-up importance: the prompt pops up over other apps. */
    Ready,

    /** The channel exists but below heads-up importance. */
    Lowered,

    /** The channel is blocked. */
    Off,
}
