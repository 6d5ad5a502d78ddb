package com.dradedex.agent.core.run

import com.dradedex.agent.task.FileOutboxStore
import com.dradedex.agent.task.FileRunStateStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val dir: File = Files.createTempDirectory("outbox").toFile()
    private val peer = ChannelPeer("wechat", "owner", "thread-1")

    /** A channel that records what it sends; [hang] keeps a send from ever returning. */
    private class Recorder(var alive: Boolean = true, var outcome: SendOutcome = SendOutcome.Delivered) : Channel {
        override val id = "wechat"
        override val confirms = false
        val sent = mutableListOf<String>()
        var hang: CompletableDeferred<Unit>? = null
        override fun isAlive(peer: ChannelPeer) = alive
        override fun start(sink: ChannelInputSink) = AutoCloseable {}
        override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
            sent += delivery.id
            hang?.await()
            return outcome
        }
        override fun acknowledge(messageId: String) = Unit
    }

    @Test
    fun resultCutOffByARestartIsDeliveredAgain() = runBlocking {
        val result = Delivery.Result("d1", "thread-1", "Table booked", success = true, body = "done")
        val before = Recorder().apply { hang = CompletableDeferred() }
        // The process dies while the send is under way.
        val sending = launch { Outbox(FileOutboxStore(File(dir, "outbox-v3.json"))).deliver(before, peer, result) }
        while (before.sent.isEmpty()) delay(1)
        sending.cancel()

        // After the restart the record still says the send was under way, and sending it again lands it once.
        val outbox = Outbox(FileOutboxStore(File(dir, "outbox-v3.json")))
        val record = outbox.get("d1")!!
        assertEquals(DeliveryState.Attempting, record.state)
        assertEquals(result, record.delivery)
        val after = Recorder()
        assertEquals(DeliveryState.Delivered, outbox.deliver(after, record.peer, record.delivery).state)
        assertEquals(DeliveryState.Delivered, outbox.deliver(after, peer, result).state)
        assertEquals(listOf("d1"), after.sent)
        assertEquals(2, Outbox(FileOutboxStore(File(dir, "outbox-v3.json"))).get("d1")!!.attempts)
    }

    @Test
    fun unreachablePeerLeavesTheDeliveryPendingAndOutcomesAreKept() = runBlocking {
        val outbox = Outbox(FileOutboxStore(File(dir, "outbox.json")))
        val down = Recorder(alive = false)
        assertEquals(DeliveryState.Pending, outbox.deliver(down, peer, Delivery.Notice("n1", "thread-1", "hi")).state)
        assertEquals(emptyList<String>(), down.sent)
        assertEquals(DeliveryState.Failed, outbox.deliver(Recorder(outcome = SendOutcome.Failed), peer, Delivery.Notice("n2", "t", "x")).state)
        assertEquals(DeliveryState.Uncertain, outbox.deliver(Recorder(outcome = SendOutcome.Uncertain), peer, Delivery.Notice("n3", "t", "x")).state)
        assertNull(outbox.get("n4"))
    }

    @Test
    fun unfinishedRunsAreInterruptedOnceAndSurviveARestart() {
        val file = File(dir, "runs-v3.json")
        val store: RunStore = FileRunStateStore(file)
        store.save(StoredRun(RunId("a"), "t", "book a table", reply = "booked", deliveryId = "d1", channelPeer = peer))
        store.save(StoredRun(RunId("b"), "t", "still going"))
        store.save(StoredRun(RunId("c"), "t", "done", phase = RunPhase.Ended))

        val touched = FileRunStateStore(file).interruptUnfinished(setOf(RunId("b")))
        assertEquals(listOf(RunId("a")), touched.map { it.id })
        val reloaded = FileRunStateStore(file)
        assertEquals(RunPhase.Interrupted, reloaded.get(RunId("a"))?.phase)
        assertEquals(peer, reloaded.get(RunId("a"))?.channelPeer)
        assertEquals(RunPhase.Running, reloaded.get(RunId("b"))?.phase)
        assertEquals(emptyList<StoredRun>(), reloaded.interruptUnfinished(setOf(RunId("b"))))
    }

    @Test
    fun aNewMessageCutsAWaitShort() = runBlocking {
        val inbox = RunInbox()
        assertEquals(7, waitOrSteer { 7 })
        val waited = withContext(inbox.signal) {
            val wait = async { waitOrSteer { delay(60_000); 1 } }
            delay(10)
            inbox.post("stop, use the other app")
            wait.await()
        }
        assertNull(waited)
        assertEquals(listOf("stop, use the other app"), inbox.drain())
    }
}
