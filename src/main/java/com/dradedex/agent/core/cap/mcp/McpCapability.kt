/*
 * Turns each tool the connection's endpoint lists into an agent tool. All of these tools share one
 * budget built from the connection's cost limit, so a charge by any tool shrinks what the others
 * can spend. The capability always reports itself available and adds no prompt sections.
 */
package com.dradedex.agent.core.cap.mcp

import com.dradedex.agent.core.capability.Capability
import com.dradedex.agent.core.capability.CapabilityStatus
import com.dradedex.agent.core.capability.PromptEnv
import com.dradedex.agent.core.tool.AgentTool

class McpCapability(
    connection: McpConnection,
    override val id: String,
) : Capability {
    private val endpoint = connection.endpoint
    private val budget = McpBudget(connection.maxCostUnits)
    /**
     * The endpoint's tool list is read once, at construction, and tools() returns that same list
     * afterwards.
     */
    private val tools: List<AgentTool> = endpoint.tools().map {
        McpClientTool(
            capability = id,
            endpoint = endpoint,
            descriptor = it,
            budget = budget,
            resultStore = connection.resultStore,
            previewChars = connection.previewChars,
            trust = connection.trust,
        )
    }

    override fun status(): CapabilityStatus = CapabilityStatus.Available
    override fun tools(): List<AgentTool> = tools
    override fun sections(env: PromptEnv): List<String> = emptyList()
}
