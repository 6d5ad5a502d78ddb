package com.dradedex.agent.core.run

import com.dradedex.agent.core.action.ConfirmChoice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the owner sends over a channel is routed to a new task, an answer, a confirmation or a stop. */
@RunWith(RobolectricTestRunner::class)
class ChannelGatewayTest {
    private val routed = mutableListOf<String>()
    private val acked = mutableListOf<String>()
    private var prompt: ChannelPrompt? = null

    private val channel = object : Channel {
        var sink: ChannelInputSink? = null
        override val id = "bot"
        override val confirms = false
        override fun isAlive(peer: ChannelPeer) = true
        override fun start(sink: ChannelInputSink): AutoCloseable { this.sink = sink; return AutoCloseable { this.sink = null } }
        override suspend fun send(peer: ChannelPeer, delivery: Delivery) = SendOutcome.Delivered
        override fun acknowledge(messageId: String) { acked += messageId }
    }

    private val route = object : ChannelGateway.Route {
        override suspend fun newTask(peer: ChannelPeer, messageId: String, text: String) { routed += "task:$text" }
        override suspend fun answer(threadId: String, askId: String, text: String): Boolean { routed += "answer:$askId:$text"; return true }
        override suspend fun confirm(threadId: String, askId: String, choice: ConfirmChoice): Boolean { routed += "confirm:$choice"; return false }
        override suspend fun stop(runId: String) { routed += "stop:$runId" }
        override suspend fun cancelAsk(threadId: String) { routed += "cancelAsk:$threadId" }
    }

    @Test
    fun ownerMessagesAreRoutedAndOthersDropped() = runBlocking {
        val owners = MemoryOwnerIdentity()
        val owner = ChannelPeer("bot", "me", "thread-1")
        owners.bind(owner)
        val handle = ChannelGateway(owners, { prompt }, route).start(channel)
        suspend fun say(peer: ChannelPeer, id: String, text: String) = channel.sink!!.receive(ChannelInput.Text(peer, id, text))

        say(ChannelPeer("bot", "stranger", "thread-9"), "m0", "hello")
        say(owner, "m1", "book a table")
        prompt = object : ChannelPrompt { override val askId = "a1"; override val prompt = "For how many?" }
        say(owner, "m2", " 4 ")
        // A confirmation the channel may not give falls back to an answer.
        say(owner, "m3", "/yes")
        say(owner, "m4", "/stop")
        assertEquals(
            listOf("task:book a table", "answer:a1:4", "confirm:Approve", "answer:a1:/yes", "cancelAsk:thread-1", "stop:thread-1"),
            routed,
        )
        assertEquals(listOf("m0", "m1", "m2", "m3", "m4"), acked)
        handle.close()
        assertEquals(null, channel.sink)
    }
}
