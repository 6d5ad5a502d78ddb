package com.dradedex.agent.core.run

import kotlinx.serialization.Serializable

/** Someone a channel talks to: [peerId] on channel [channelId], in conversation [threadId]. */
@Serializable
data class ChannelPeer(
    val channelId: String,
    val peerId: String,
    val threadId: String,
)

/** A message that came in over a channel. */
sealed interface ChannelInput {
    val peer: ChannelPeer
    val messageId: String

    data class Text(
        override val peer: ChannelPeer,
        override val messageId: String,
        val text: String,
    ) : ChannelInput
}

/** Takes the messages a started channel receives. */
fun interface ChannelInputSink {
    suspend fun receive(input: ChannelInput)
}

/** What a send attempt came to. [Uncertain]: it may or may not have arrived. */
enum class SendOutcome { Delivered, Failed, Uncertain }

/** A way to reach the user outside the app's own screen (a chat bot, notifications ...). */
interface Channel {
    val id: String

    /** Whether the channel confirms receipt, so [SendOutcome.Delivered] means read back. */
    val confirms: Boolean

    fun isAlive(peer: ChannelPeer): Boolean

    /** Starts passing received messages to [sink]; closing the handle stops it. */
    fun start(sink: ChannelInputSink): AutoCloseable

    suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome

    /** The message [messageId] has been taken on (it need not be offered again). */
    fun acknowledge(messageId: String)
}
