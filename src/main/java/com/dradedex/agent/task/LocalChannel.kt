package com.dradedex.agent.task

import com.dradedex.agent.core.run.Channel
import com.dradedex.agent.core.run.ChannelInputSink
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.SendOutcome

/**
 * The phone itself as a channel: a delivery to the phone's owner is posted by [runner] (as a
 * notification). It takes no messages in, and a posted notification is not read back.
 */
class LocalChannel(
    private val runner: suspend (ChannelPeer, Delivery) -> SendOutcome,
) : Channel {
    override val id: String = "local"
    override val confirms: Boolean = false

    override fun isAlive(peer: ChannelPeer): Boolean = true

    override fun start(sink: ChannelInputSink): AutoCloseable = AutoCloseable { }

    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome = runner(peer, delivery)

    override fun acknowledge(messageId: String) {}
}
