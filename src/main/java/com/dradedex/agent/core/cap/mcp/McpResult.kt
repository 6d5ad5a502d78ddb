package com.dradedex.agent.core.cap.mcp

/** A remote tool call's text, whether the server flagged it as an error, and the cost units it reported. */
data class McpResult(
    val text: String,
    val isError: Boolean = false,
    val estimatedCostUnits: Long = 0L,
)
