package com.dradedex.agent.core.agent

import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.action.ActionRecorder
import com.dradedex.agent.core.assembly.toolDispatcher
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.knowledge.GuideInfo
import com.dradedex.agent.core.model.AnthropicWire
import com.dradedex.agent.core.model.ProviderChatModel
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.settings.ProviderPresets
import java.util.Collections
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer
import stubs.PhoneScreenStandIn
import stubs.PhoneScreenStandIn.Node

/** A goal run by the agent loop against the model stand-in, on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentLoopTest {
    private val events = Collections.synchronizedList(mutableListOf<RunEvent>())
    private val sink = object : RunSink {
        override fun event(e: RunEvent) { events += e }
    }

    private fun shop() = PhoneScreenStandIn(
        mapOf(
            "home" to listOf(Node("text", "Shop"), Node("button", "Cart", link = "cart")),
            "cart" to listOf(Node("text", "Your cart is empty")),
        ),
        "home",
    )

    private fun loop(server: ModelServer, screen: PhoneScreenStandIn, skills: GuideCatalog? = null): AgentLoop {
        val model = ProviderChatModel(
            "stub-small", ProviderPresets.custom.capabilities, AnthropicWire, OkHttpClient(), server.baseUrl, { "sk" },
        )
        val tools = toolDispatcher(screen, skills = skills)
        return AgentLoop(tools, model, sink, { gate, guards ->
            ActionExecutor(tools, guards, null, gate, ActionRecorder(sink, System::currentTimeMillis))
        })
    }

    @Test
    fun aGoalCallsTheModelRunsItsToolCallAndEndsWithTheAnswer() = runBlocking {
        ModelServer().use { server ->
            val screen = shop()
            val end = loop(server, screen).run(
                RunSpec(RunId("r1"), """call phone_tap {"element":"Cart"}""", "t1"), null,
            )
            // The model's tap, named by the element's text, ran on the phone; its next reply is the answer.
            assertEquals("cart", screen.page)
            assertTrue(end.toString(), end is TaskState.Succeeded)
            val tap = events.filterIsInstance<RunEvent.ToolResult>().first { it.tool == "phone_tap" }
            assertTrue(tap.resultJson, tap.resultJson.contains("\"ok\":true"))
            assertEquals("succeeded", events.filterIsInstance<RunEvent.TaskEnded>().single().outcome)
            assertTrue(server.requests.get() >= 2)
        }
    }

    @Test
    fun askUserWaitsForTheAnswerAndGoesOn() = runBlocking {
        ModelServer().use { server ->
            val loop = loop(server, shop())
            val run = async {
                loop.run(RunSpec(RunId("r2"), """call ask_user {"question":"Which size?"}""", "t2"), null)
            }
            withTimeout(20_000) { while (loop.state.value !is TaskState.WaitingInput) delay(20) }
            assertEquals("Which size?", (loop.state.value as TaskState.WaitingInput).prompt)
            loop.answerInput("M")
            val end = withTimeout(20_000) { run.await() }
            assertTrue(end.toString(), end is TaskState.Succeeded)
        }
    }

    @Test
    fun requestConfirmationWaitsForTheUsersDecision() = runBlocking {
        ModelServer().use { server ->
            val loop = loop(server, shop())
            val goal = """call request_confirmation {"action":"order","target":"Shop","content":"Coffee beans","amount":"¥30","app":"com.example.shop"}"""
            val run = async { loop.run(RunSpec(RunId("r3"), goal, "t3"), null) }
            withTimeout(20_000) { while (loop.state.value !is TaskState.WaitingConfirmation) delay(20) }
            val asked = (loop.state.value as TaskState.WaitingConfirmation).request
            assertEquals("¥30", asked.amount)
            assertEquals("com.example.shop", asked.app)
            loop.answerConfirmation(true)
            assertTrue(withTimeout(20_000) { run.await() } is TaskState.Succeeded)
        }
    }

    @Test
    fun endNotDoneEndsTheRunAsFailedWithItsMessage() = runBlocking {
        ModelServer().use { server ->
            val end = loop(server, shop()).run(
                RunSpec(RunId("r4"), """call end_not_done {"message":"The shop is closed"}""", "t4"), null,
            )
            assertTrue(end.toString(), end is TaskState.Failed)
            assertTrue((end as TaskState.Failed).reason.contains("The shop is closed"))
        }
    }

    @Test
    fun theGuideIndexGoesToTheModelBeforeTheGoal() = runBlocking {
        ModelServer().use { server ->
            val skills = GuideCatalog(listOf(GuideInfo("skill", "notes", "Notes", "Keeps lists", listOf("guide.md"))), emptyMap())
            loop(server, shop(), skills).run(RunSpec(RunId("r5"), "say hi", "t5"), null)
            assertTrue(server.lastBody.values.any { it.contains("- skill:notes(Notes):Keeps lists") })
        }
    }
}
