package com.dradedex.agent.core.mcp

import kotlinx.serialization.json.JsonObject

/**
 * Our answer to a server's elicitation request: the user's action and,
 * optionally, the form content.
 */
data class McpElicitationResponse(
    val action: McpElicitationAction,
    val content: JsonObject? = null,
)
