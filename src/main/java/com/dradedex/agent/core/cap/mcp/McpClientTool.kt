/*
 * Wraps one remote tool as an agent tool. Its descriptor supplies the name, the parameters and the
 * hints; the hints fix the approval risk, which in turn sets the tool risk, read-only execution
 * and logging. On each call, execute charges the shared budget, calls the endpoint and returns a
 * preview of the reply. A reply longer than previewChars is saved to the result store and cut
 * down. The preview is wrapped as untrusted in the output and is also reported as an untrusted
 * observation.
 */
package com.dradedex.agent.core.cap.mcp

import com.dradedex.agent.core.action.ActionRisk
import com.dradedex.agent.core.action.Risk
import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Trust
import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.Risk as ToolRisk

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class McpClientTool(
    override val capability: String,
    private val endpoint: McpEndpoint,
    private val descriptor: McpToolDescriptor,
    private val budget: McpBudget,
    private val resultStore: McpResultStore?,
    private val previewChars: Int,
    trust: McpTrust,
) : AgentTool {
    private val schema: JsonObject = descriptor.inputSchema
    /**
     * Computed once from the hints; risk, executableAsRead and logged all follow from it.
     */
    private val approval: Risk = mcpApprovalRisk(descriptor.annotations, trust)

    // Server id and tool name are reduced to [A-Za-z0-9_] to form a valid tool name.
    override val def = ToolDef(
        name = "mcp_${endpoint.serverId}__${descriptor.name}".replace(Regex("[^A-Za-z0-9_]"), "_"),
        description = descriptor.description,
        parameters = (schema["properties"]?.jsonObject ?: emptyMap())
            .mapValues { (_, value) -> value.jsonObject },
        required = schema["required"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
    )
    override val verb = Verb.Interact
    /**
     * Any other level, such as Irreversible or External, becomes External.
     */
    override val risk: ToolRisk = when (approval.level) {
        ActionRisk.Read -> ToolRisk.Read
        ActionRisk.Change -> ToolRisk.Write
        else -> ToolRisk.External
    }
    override val approvalRisk: Risk = approval
    override val executableAsRead = risk == ToolRisk.Read
    override val offScreen = true
    override val logged = risk != ToolRisk.Read

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The estimated cost is charged before the call, so a refused charge skips the call
        // entirely. Units spent are not returned if the call later fails.
        if (!budget.charge(descriptor.estimatedCostUnits)) {
            return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "mcp_cost_limit")
            })
        }
        val result = endpoint.call(descriptor.name, a.o)
        // Only replies longer than previewChars are stored. For example, with previewChars 1000, a
        // 1500-char reply is saved and its first 1000 chars are kept as the preview.
        val stored = result.text.length > previewChars
        val fullRef = if (stored) resultStore?.save(endpoint.serverId, descriptor.name, result.text) else null
        // With no store, or when save returns null, an oversized reply is refused instead of being
        // silently cut.
        if (stored && fullRef == null) {
            return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "mcp_result_too_large")
            })
        }
        val preview = if (stored) result.text.take(previewChars) else result.text
        return ToolExecution(
            output = buildJsonObject {
                // ok follows the server's error flag, so a failed call still returns its text.
                put("ok", !result.isError)
                put("text", Untrusted.wrap(preview))
                fullRef?.let { put("fullResult", it) }
                if (stored) put("truncated", true)
            },
            observations = listOf(
                Observation(
                    kind = ObsKind.Output,
                    text = preview,
                    source = capability,
                    trust = Trust.Untrusted,
                ),
            ),
        )
    }
}
