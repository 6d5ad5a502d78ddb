package com.dradedex.agent.ui

import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.trace.LocalSpan
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.waitUntil
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.TracesData
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer
import stubs.OtlpReceiverStub

/** The run timeline page: a run's steps, its log and trace saved where the user picks, the trace sent to a collector. */
@RunWith(RobolectricTestRunner::class)
class RunTimelinePageTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    /** Answers every save picker with a content uri whose bytes the test keeps, by suggested name. */
    private val saved = mutableMapOf<String, ByteArrayOutputStream>()
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            val uri = Uri.parse("content://picked/$input")
            shadowOf(app.contentResolver).registerOutputStream(uri, ByteArrayOutputStream().also { saved["$input"] = it })
            dispatchResult(requestCode, uri)
        }
    }

    @Test
    fun stepsLogAndTraceAreExportedAndTheTraceGoesToTheCollector() {
        val runs = RunStore(app)
        val run = runs.open("Book a table")
        listOf(
            RunEvent.TaskStarted(1_000, "Book a table", model = "qwen-max"),
            RunEvent.ModelReply(1_100, 1, "Opening the app", "launch_app", """{"package":"com.example"}""",
                120, 30, 10, 400, "qwen-max", "main"),
            RunEvent.ToolResult(1_600, 1, "launch_app", """{"ok":true}""", true, null, 250, callId = "c1"),
            RunEvent.Activity(1_650, 1, "open", "com.example", effect = "failed"),
            RunEvent.TaskEnded(2_000, "succeeded", "done"),
        ).forEach(run::event)
        run.close()
        val trace = app.detailedTraces.start(null, run.runId)
        val root = LocalSpan(LocalSpan.randomId(16), "invoke_agent Hana", null, null, null, 1)
        trace.archive.store(LocalSpan(root.traceId, "execute_tool launch_app", root, Span.SpanKind.SPAN_KIND_INTERNAL, 1, 2).snapshot(3))
        trace.archive.store(LocalSpan(root.traceId, "chat qwen-max", root, Span.SpanKind.SPAN_KIND_CLIENT, 1, 1).setAttribute("hana.attempt", 1).setAttribute("hana.sequence", 2)
            .setAttribute("gen_ai.usage.input_tokens", 120).setAttribute("gen_ai.usage.cache_read.input_tokens", 10)
            .setAttribute("gen_ai.usage.output_tokens", 30).snapshot(2))
        app.detailedTraces.store.finish(trace)

        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        val vm = RunTimelineViewModel(runs, run.runId)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { HanaTheme { RunTimelineScreen(vm) {} } }
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Export")).fetchSemanticsNodes().isNotEmpty() }
        val list = compose.onNode(hasScrollToNodeAction())

        compose.onNodeWithText("Export").performScrollTo().performClick()
        compose.waitUntil(10_000) { (saved["hana-usage-${run.runId}.jsonl"]?.size() ?: 0) > 0 }
        val log = saved.getValue("hana-usage-${run.runId}.jsonl")
        assertTrue(log.toString(), log.toString().contains("qwen-max"))

        // The trace: open it, save it as protobuf, then send it to the collector the user types in.
        // The trace row comes in after the run's summary has loaded.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Trace") and hasClickAction()) }.isSuccess }
        compose.onNode(hasText("Trace") and hasClickAction()).performClick()
        // A model call's row reads its token counts.
        list.performScrollToNode(hasText("120 input tokens (10 cached, 110 uncached), 30 output tokens", substring = true))
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Saved")).fetchSemanticsNodes().isNotEmpty() }
        val spans = TracesData.parseFrom(saved.getValue("hana-trace-${run.runId}.pb").toByteArray())
            .resourceSpansList.flatMap { r -> r.scopeSpansList.flatMap { it.spansList } }.map { it.name }
        assertTrue(spans.toString(), "execute_tool launch_app" in spans)

        OtlpReceiverStub("Authorization", "Bearer t0k").use { collector ->
            compose.onNodeWithText("Send").performScrollTo().performClick()
            compose.onNodeWithTag("trace-endpoint").performTextInput(collector.url)
            compose.onNodeWithTag("trace-auth-value").performTextInput("Bearer t0k")
            compose.onNodeWithText("Send anyway").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sent")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue("execute_tool launch_app" in collector.accepted.map { it.name })
        }
        // The run's step is listed below its trace; its failed action reads as failed.
        list.performScrollToNode(hasText("Step 1"))
        list.performScrollToNode(hasText("com.example · Failed"))
    }

    @Test
    fun aChatRunOfTwoToolCallsCountsTwoInItsTimeline() = ModelServer(key = "sk-test").use { server ->
        val runId = chatRun(server, """call skill_search {"query":"share"} then call knowledge_search {"query":"clock"}""")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("2/2")).fetchSemanticsNodes().isNotEmpty() }
        // The trace lists the run's first model call too, below the run's summary, and reads Recorded.
        val list = openTrace()
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Step 1, attempt 1:", substring = true)) }.isSuccess }
        compose.onNodeWithText("Recorded").assertExists()
        // Each model and tool call has one row: a tool's span opened as it began is the one its result closed.
        val rows = app.detailedTraces.store.archive(runId)!!.rows().drop(1)
        assertEquals(listOf(1L to 1L, 1L to "skill_search", 2L to 1L, 2L to "knowledge_search", 3L to 1L), rows.map { it.step to (it.attempt ?: it.name) })
    }

    @Test
    fun aRunStoppedDuringAWaitListsTheWaitAsPartial(): Unit = ModelServer(key = "sk-test").use { server ->
        chatRun(server, """call wait {"seconds":30}""") { conversation ->
            // The wait's span is in the trace while it runs; the user stops the run then.
            val run = app.taskState.run(conversation)!!
            waitUntil(timeoutMs = 60_000, step = { shadowOf(Looper.getMainLooper()).idle() }) {
                run.runId.value?.let { app.detailedTraces.store.archive(it)?.rows() }.orEmpty().any { it.name == "wait" }
            }
            TaskService.cancel(app, run.key)
        }
        val list = openTrace()
        compose.onNodeWithText("Partial").assertExists()
        // The wait is listed, unfinished: the one row that reads Partial.
        list.performScrollToNode(hasText("Step 1: wait"))
        compose.onNode(hasText("Partial ·", substring = true)).assertExists()
    }

    /** Runs [goal] in a new chat with detailed traces on, [meanwhile] while it runs, and shows its timeline; returns the run's id. */
    private fun chatRun(server: ModelServer, goal: String, meanwhile: (String) -> Unit = {}): String {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
        app.detailedTraces.enabled = true
        val c = app.conversations.newConversation()
        TaskService.start(app, goal, c)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        meanwhile(c)
        waitUntil(timeoutMs = 60_000, step = { shadowOf(Looper.getMainLooper()).idle() }) { app.conversations.turns(c).isNotEmpty() }
        val runId = app.conversations.turns(c).single().runId!!
        val vm = RunTimelineViewModel(RunStore(app), runId)
        compose.setContent { HanaTheme { RunTimelineScreen(vm) {} } }
        return runId
    }

    /** Opens the trace on the timeline page; returns the page's list. */
    private fun openTrace(): SemanticsNodeInteraction {
        val list = compose.onNode(hasScrollToNodeAction())
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Trace") and hasClickAction()) }.isSuccess }
        compose.onNode(hasText("Trace") and hasClickAction()).performClick()
        return list
    }
}
