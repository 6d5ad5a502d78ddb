package com.dradedex.agent.core.cap.mcp

/**
 * A long-lived connection to a remote MCP server and the terms its tools run under: how far its
 * annotations are trusted, the cost units all calls of a run may spend (null: no limit), how much
 * of a result is shown, and where longer results are kept (null: longer results are refused).
 */
class McpConnection(
    val endpoint: McpEndpoint,
    val trust: McpTrust = McpTrust.Restricted,
    val maxCostUnits: Long? = null,
    val previewChars: Int = DEFAULT_PREVIEW_CHARS,
    val resultStore: McpResultStore? = null,
) {
    companion object {
        const val DEFAULT_PREVIEW_CHARS = 8_000
    }
}
