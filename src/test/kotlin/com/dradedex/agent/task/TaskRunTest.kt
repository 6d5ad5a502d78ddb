package com.dradedex.agent.task

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.record.OtlpReceipt
import com.dradedex.agent.record.OtlpSender
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer
import stubs.OtlpReceiverStub

/** The run's own pieces: the conversation reaches the model, the run's log and its trace. */
@RunWith(RobolectricTestRunner::class)
class TaskRunTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")

    @After
    fun close() = server.close()

    private fun goal(conversation: String, text: String, turns: Int) {
        TaskService.start(app, text, conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { app.conversations.turns(conversation).size == turns }
    }

    @Test
    fun aSecondGoalCarriesTheFirstExchangeAndTheRunLeavesOneLogAndItsTrace() = runBlocking {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl + "/v1")
        app.detailedTraces.enabled = true
        val conversation = app.conversations.newConversation()
        goal(conversation, "tell me about otters", 1)
        goal(conversation, "and beavers", 2)
        assertTrue(server.lastBody.values.any { it.contains("tell me about otters") && it.contains("result: ") && it.contains("and beavers") })
        // The system prompt carries the sections of the run's capabilities: the phone's screen brings the handover one.
        assertTrue(server.lastBody.values.any { it.contains("Capability: handover.") })

        val runId = app.conversations.turns(conversation).last().runId!!
        val events = RunStore(app).events(runId)
        assertEquals(1, events.count { it is RunEvent.TaskStarted })
        assertEquals(1, events.count { it is RunEvent.TaskEnded })

        val archive = app.detailedTraces.store.archive(runId)!!
        assertTrue(!app.detailedTraces.store.recording(runId))
        OtlpReceiverStub("Authorization", "Bearer t0k").use { collector ->
            val receipt = OtlpSender.send(archive, OtlpSender.endpoint(collector.url)!!, "Authorization", "Bearer t0k")
            assertEquals(OtlpReceipt.Accepted, receipt)
            assertTrue("invoke_agent Hana" in collector.accepted.map { it.name })
            // The run's model calls are spans of its trace.
            assertTrue(collector.accepted.any { it.name.startsWith("chat ") })
        }
    }
}
