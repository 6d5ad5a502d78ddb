package com.dradedex.agent.core.model

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailoverTest {
    /** A model answering its name, or failing with the next queued error. */
    private class Fake(override val name: String, val delayMs: Long = 0) : StreamingChatModel {
        override val capabilities = Capabilities()
        val errors = ArrayDeque<Throwable>()
        var calls = 0

        override suspend fun complete(system: String?, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
            calls++
            errors.removeFirstOrNull()?.let { throw it }
            delay(delayMs)
            return ModelReply(listOf(Part.Text(name)), StopReason.EndTurn, null)
        }

        override suspend fun completeStreaming(system: String?, messages: List<Message>, tools: List<ToolSpec>, onText: (String) -> Unit) =
            complete(system, messages, tools).also { onText(it.text) }
    }

    private val ask = listOf(Message(Role.User, listOf(Part.Text("hi")), Author.User))

    @Test
    fun failoverKeepsOrderAndCooldowns() = runBlocking {
        var now = 1_000_000L
        val a = Fake("a"); val b = Fake("b")
        val pool = LoadBalancedChatModel(listOf(a, b), now = { now })
        a.errors += ModelError.RateLimited(5_000)
        assertEquals("b", pool.complete(null, ask, emptyList()).text)
        // a cools down for its retry-after: the next call goes straight to b.
        assertEquals("b", pool.complete(null, ask, emptyList()).text)
        assertEquals(1, a.calls)
        now += 5_000
        assertEquals("a", pool.complete(null, ask, emptyList()).text)

        // Auth puts a model aside for 30 minutes, a network error for 30 seconds.
        a.errors += ModelError.Auth()
        b.errors += ModelError.Network(java.io.IOException("reset"))
        val both = runCatching { pool.complete(null, ask, emptyList()) }.exceptionOrNull()
        assertTrue(both is ModelError.Network)
        now += 30_000
        assertEquals("b", pool.complete(null, ask, emptyList()).text)
        now += 30 * 60_000
        assertEquals("a", pool.complete(null, ask, emptyList()).text)

        // An error that is not the pool's passes through and cools nothing.
        val tooLong = ModelError.ContextTooLong()
        a.errors += tooLong
        assertSame(tooLong, runCatching { pool.complete(null, ask, emptyList()) }.exceptionOrNull())
        assertEquals("a", pool.complete(null, ask, emptyList()).text)
    }

    @Test
    fun slowFirstTokenIsHedged() = runBlocking {
        val slow = Fake("slow", delayMs = 2_000); val quick = Fake("quick")
        val events = mutableListOf<String>()
        val pool = LoadBalancedChatModel(
            listOf(slow, quick),
            hedge = LoadBalancedChatModel.HedgePolicy(minDelayMs = 50, maxDelayMs = 50, seedDelayMs = 50),
            onEvent = { events += it },
        )
        val shown = StringBuilder()
        assertEquals("quick", pool.completeStreaming(null, ask, emptyList()) { shown.append(it) }.text)
        assertEquals("quick", shown.toString())
        assertEquals(1, pool.stats().backupWins)
        assertTrue(events.first().startsWith("hedge.start"))
    }
}
