package com.dradedex.agent.core.tool

import com.dradedex.agent.core.bus.RegisterResolveTool
import com.dradedex.agent.core.bus.RegisterStoreTool
import com.dradedex.agent.core.model.Part
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tool dispatch by name: a real tool runs, an unknown name and a refused argument go back to the model. */
@RunWith(RobolectricTestRunner::class)
class ToolDispatchTest {
    /** A run with no screen: the layer runs each tool body as it is. */
    private object NoScreen : SurfaceLayer {
        override fun leave(succeeded: Boolean) {}
        override val current = ""
        override fun surfaceOf(tool: AgentTool) = tool.capability ?: current
        override fun misaimed(tool: AgentTool, args: JsonObject, tools: ToolIndex): ToolExecution? = null
        override fun portRecord(tool: AgentTool, args: JsonObject): JsonObject? = null
        override var captureTargets = false
        override suspend fun mode() = "none"
        override fun skip() {}
        override suspend fun imageNow(): Pair<ByteArray, Int> = error("no screen")
        override suspend fun visibleText(): List<String> = emptyList()
        override suspend fun viewNow(): ToolDispatcher.Glance = error("no screen")
        override suspend fun settle(timeoutMs: Long) {}
        override fun enter(id: String) {}
        override suspend fun waitUntil(until: Until, clock: () -> Long, interrupted: () -> Boolean): UntilOutcome =
            error("no screen")
        override fun setVisible(ids: Set<String>) {}
        override suspend fun around(
            tool: AgentTool, args: JsonObject, inlineScreen: Boolean,
            body: suspend (waitReport: Boolean) -> ToolExecution,
        ) = body(false)
    }

    private fun dispatcher() = ToolDispatcher(
        capabilities = emptyList(),
        tools = listOf(RegisterStoreTool, RegisterResolveTool),
        sections = emptyList(),
        config = ToolConfig(
            visionEnabled = false, skills = null, recordFrames = false, vision = null, inlineScreen = false,
            adaptiveVision = false, memory = null, profile = null, utterances = null, conversationId = null, imageOps = null,
        ),
        attach = { NoScreen },
        formerPrefix = emptyMap(),
        renamed = mapOf("register_store" to "store_register"),
        retired = emptyMap(),
        moved = emptyMap(),
    )

    private fun ToolDispatcher.call(name: String, args: String) =
        runBlocking { execute(Part.ToolCall("c1", name, args), ActionPass(), 1, null) }.content

    @Test
    fun dispatchesByNameAndReportsUnknownToolsAndRefusedArguments() {
        val d = dispatcher()
        val stored = d.call("store_register", """{"key":"order_id","value":"A-17"}""")
        assertEquals("true", stored["ok"]!!.jsonPrimitive.content)
        assertEquals("A-17", d.call("register_resolve", """{"key":"order_id"}""")["value"]!!.jsonPrimitive.content)

        assertEquals("unknown_tool", d.call("no_such_tool", "{}")["error"]!!.jsonPrimitive.content)

        val refused = d.call("register_store", """{"key":"order_id"}""")
        assertEquals("invalid_arguments", refused["error"]!!.jsonPrimitive.content)
        assertEquals("value", refused["field"]!!.jsonPrimitive.content)
    }
}
