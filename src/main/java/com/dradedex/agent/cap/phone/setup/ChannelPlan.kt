package com.dradedex.agent.cap.phone.setup

import com.dradedex.agent.core.shell.PairingChannelHealth

/**
 * What channel the service should post its pairing prompt on. Either adopt a channel that already
 * exists or create the next versioned one.
 */
internal sealed interface ChannelPlan {
    val id: String
    val health: PairingChannelHealth

    data class Use(override val id: String, override val health: PairingChannelHealth) : ChannelPlan
    /**
     * A channel that is about to be created is always reported Ready, whatever importance it ends
     * up with.
     */
    data class Create(override val id: String) : ChannelPlan {
        override val health: PairingChannelHealth
            get() = PairingChannelHealth.Ready
    }
}
