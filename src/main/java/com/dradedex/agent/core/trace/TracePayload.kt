package com.dradedex.agent.core.trace

import com.dradedex.agent.core.model.InferenceProtocol
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject

/** Splits a model request into the blocks a trace stores: one per message, then the tools offered. */
object TracePayload {
    private const val LABEL_MAX = 120

    /**
     * The blocks of a request, each under a path naming its kind (system, user, assistant, tool,
     * tools), so two requests to the same model can be compared block by block.
     */
    fun blocks(body: JsonObject, messages: List<Message>, verb: (String) -> Verb, protocol: InferenceProtocol): List<RequestBlock> {
        val blocks = messages.map { m -> RequestBlock(m.role.name.lowercase(), render(m, verb)) }
        // Every wire kind offers its tools under "tools" at the top of the body.
        val tools = body["tools"] ?: return blocks
        return blocks + RequestBlock("tools", tools.toString())
    }

    /** A name fit for a span label: one line, at most [LABEL_MAX] characters. */
    fun label(name: String): String =
        name.replace(Regex("\\s+"), " ").trim().take(LABEL_MAX).ifEmpty { "unnamed" }

    private fun render(m: Message, verb: (String) -> Verb): String = buildString {
        for (p in m.parts) {
            when (p) {
                is Part.Text -> append(p.text)
                is Part.Image -> append("[image ").append(p.mime).append(' ').append(p.pngBase64.length).append(" chars]")
                is Part.Thinking -> append("[thinking] ").append(p.text)
                is Part.ToolCall -> append("[call ").append(p.name).append(" (").append(verb(p.name).name).append(")] ").append(p.argsJson)
                is Part.ToolResult -> append("[result ").append(p.callId).append(if (p.error) " error] " else "] ").append(p.content)
            }
            append('\n')
        }
    }
}
