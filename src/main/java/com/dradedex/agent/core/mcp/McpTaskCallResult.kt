package com.dradedex.agent.core.mcp

import kotlinx.serialization.json.JsonObject

/**
 * Only text is required. The defaults make a result a success that is tied to no task and carries
 * no extra content.
 */
data class McpTaskCallResult(
    /** Text content of the result. */
    val text: String,
    /** Optional MCP content items. */
    val content: List<JsonObject> = emptyList(),
    /** Optional machine-readable result. */
    val structuredContent: JsonObject? = null,
    /** Whether this result is a tool error. */
    val isError: Boolean = false,
    /** The MCP task this result is tied to, if any. */
    val relatedTaskId: String? = null,
)
