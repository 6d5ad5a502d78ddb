package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.SubActions
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The bridge of one `web_script` call ([callId]): actions and reads the script asks for run as
 * inner calls of the web tools through [sub], within [MAX_ACTIONS] actions and [MAX_READS] reads.
 */
class ScriptCalls(
    private val callId: String,
    private val sub: SubActions?,
    private val tools: ToolIndex,
) : ScriptBridge {
    private var actions = 0
    private var reads = 0
    private var seq = 0
    private val lines = mutableListOf<String>()

    override fun admit(op: String): String? = synchronized(this) {
        when (op) {
            in ACTIONS -> if (actions >= MAX_ACTIONS) "max_actions" else null.also { actions++ }
            in READS -> if (reads >= MAX_READS) "max_reads" else null.also { reads++ }
            else -> "unknown_op"
        }
    }

    override suspend fun call(call: ScriptCall): JsonObject {
        val verb = VERBS[call.op] ?: return failed("unknown_op", "hana.${call.op} does not exist")
        val name = tools.nameOf(verb, "web")
        val runner = sub
        if (name == null || runner == null) return failed("unavailable", "hana.${call.op} is not available here")
        val args = when (call.op) {
            "waitText" -> buildJsonObject {
                put("condition", WaitKind.TEXT_PRESENT.wire)
                put("value", (call.args["text"] as? JsonPrimitive)?.contentOrNull)
                val ms = (call.args["timeoutMs"] as? JsonPrimitive)?.intOrNull ?: 5000
                put("seconds", (ms.coerceIn(500, 15000)) / 1000.0)
            }
            else -> call.args
        }
        val id = synchronized(this) { "$callId.script${++seq}" }
        val result = runner.run(Part.ToolCall(id, name, args.toString())).content
        return if (result["ok"] == JsonPrimitive(false)) {
            failed(
                (result["error"] as? JsonPrimitive)?.contentOrNull ?: "failed",
                (result["message"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            )
        } else buildJsonObject { put("ok", true); put("value", result) }
    }

    override fun log(text: String) {
        synchronized(this) { if (lines.size < MAX_LOG) lines += text.take(500) }
    }

    /** The tool result of the whole script [run]: its result or failure, the calls it made and its log. */
    fun content(run: ScriptRun): JsonObject = synchronized(this) {
        buildJsonObject {
            when (run) {
                is ScriptRun.Done -> {
                    put("ok", true)
                    put("result", run.result?.let(::JsonPrimitive) ?: JsonNull)
                }
                is ScriptRun.Failed -> {
                    put("ok", false)
                    put("error", run.error)
                    put("message", run.message)
                    run.line?.let { put("line", it) }
                }
            }
            put("actions", actions)
            put("reads", reads)
            if (lines.isNotEmpty()) putJsonArray("log") { lines.forEach { add(JsonPrimitive(it)) } }
        }
    }

    private fun failed(error: String, message: String) =
        buildJsonObject { put("ok", false); put("error", error); put("message", message) }

    companion object {
        const val MAX_ACTIONS = 20
        const val MAX_READS = 40
        private const val MAX_LOG = 100

        /** Calls that change the page. */
        val ACTIONS = setOf("tap", "type", "scroll", "navigate")

        /** Calls that only read it; query, queryAll and text are read by the page itself. */
        val READS = setOf("snapshot", "read", "waitText", "query", "queryAll", "text")

        /** The web tool each tool-backed call runs as. */
        private val VERBS = mapOf(
            "snapshot" to Verb.ListElements,
            "read" to Verb.ReadPage,
            "tap" to Verb.Tap,
            "type" to Verb.TypeText,
            "scroll" to Verb.Scroll,
            "navigate" to Verb.Navigate,
            "waitText" to Verb.WaitFor,
        )
    }
}
