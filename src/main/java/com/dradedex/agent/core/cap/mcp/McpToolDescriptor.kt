package com.dradedex.agent.core.cap.mcp

import kotlinx.serialization.json.JsonObject

/** One tool a remote MCP server offers, with its hints and the cost units a call is charged. */
data class McpToolDescriptor(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val annotations: McpAnnotations = McpAnnotations(),
    val estimatedCostUnits: Long = 0L,
)
