package com.dradedex.agent.mcp

import kotlinx.serialization.json.JsonObject

/** What the handshake with a remote MCP server agreed on. [sessionId] is null for stateless sessions. */
data class McpNegotiatedSession(
    val protocolVersion: String,
    val isModern2026: Boolean,
    val sessionId: String?,
    val serverCapabilities: JsonObject,
    val instructions: String? = null,
)
