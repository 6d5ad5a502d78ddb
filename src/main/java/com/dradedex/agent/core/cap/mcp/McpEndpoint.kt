package com.dradedex.agent.core.cap.mcp

import kotlinx.serialization.json.JsonObject

/** A remote MCP server as the agent uses it: its id, its tools, and calls to them. */
interface McpEndpoint {
    val serverId: String

    fun tools(): List<McpToolDescriptor>

    suspend fun call(name: String, arguments: JsonObject): McpResult
}
