package com.dradedex.agent.core.run

import com.dradedex.agent.core.action.ConfirmChoice

/**
 * Routes what the phone's owner sends over a channel: an answer to the question the conversation's
 * run waits on, a yes/no to its confirmation, a stop, or else a new task. Messages from anyone but
 * an [owners] peer are taken off the channel and dropped. A message is acknowledged once routed.
 */
open class ChannelGateway(
    private val owners: MemoryOwnerIdentity,
    private val activePrompt: (threadId: String) -> ChannelPrompt?,
    private val route: Route,
) {
    /** Where the gateway sends what it routes. */
    interface Route {
        suspend fun newTask(peer: ChannelPeer, messageId: String, text: String)
        suspend fun answer(threadId: String, askId: String, text: String): Boolean
        suspend fun confirm(threadId: String, askId: String, choice: ConfirmChoice): Boolean
        suspend fun stop(runId: String)
        suspend fun cancelAsk(threadId: String)
    }

    /** Starts taking [channel]'s messages; closing the handle stops it. */
    fun start(channel: Channel): AutoCloseable = channel.start { input -> receive(channel, input) }

    open suspend fun receive(channel: Channel, input: ChannelInput) {
        if (!owners.isOwner(input.peer)) {
            channel.acknowledge(input.messageId)
            return
        }
        when (input) {
            is ChannelInput.Text -> text(input)
        }
        channel.acknowledge(input.messageId)
    }

    private suspend fun text(input: ChannelInput.Text) {
        val threadId = input.peer.threadId
        val text = input.text.trim()
        val prompt = activePrompt(threadId)
        if (text.equals(STOP, ignoreCase = true)) {
            if (prompt != null) route.cancelAsk(threadId)
            route.stop(threadId)
            return
        }
        if (prompt != null) {
            val choice = when (text.lowercase()) {
                in APPROVE -> ConfirmChoice.Approve
                in REJECT -> ConfirmChoice.Reject
                else -> null
            }
            if (choice != null && route.confirm(threadId, prompt.askId, choice)) return
            if (route.answer(threadId, prompt.askId, text)) return
        }
        route.newTask(input.peer, input.messageId, input.text)
    }

    private companion object {
        const val STOP = "/stop"
        val APPROVE = setOf("/yes", "/approve")
        val REJECT = setOf("/no", "/reject")
    }
}
