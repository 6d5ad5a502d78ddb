package com.dradedex.agent.core.mcp

import kotlinx.serialization.json.JsonObject

/**
 * A server's request for input, normalised across the two modes.
 */
data class McpElicitationRequest(
    /** The human-readable prompt. */
    val message: String,
    val mode: McpElicitationMode = McpElicitationMode.FORM,
    /** A JSON Schema object, for [McpElicitationMode.FORM]. */
    val requestedSchema: JsonObject? = null,
    /** The URL to open, for [McpElicitationMode.URL]. */
    val url: String? = null,
    val elicitationId: String? = null,
)
