package com.dradedex.agent.mcp

/**
 * A remote MCP server spoken to over Streamable HTTP: its id (the tools' name prefix), endpoint,
 * extra [headers], how its token is had, the handshake, and the time limits.
 */
data class McpHttpServerConfig(
    val serverId: String,
    val endpointUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val oauth: McpOAuth2Config = McpOAuth2Config(),
    val protocolMode: McpProtocolMode = McpProtocolMode.AUTO,
    val clientName: String = "hana",
    val clientVersion: String = "0.2.0",
    val requestTimeoutMs: Long = 30_000L,
    /** How long a tool call that became a task is polled before it counts as timed out. */
    val taskPollTimeoutMs: Long = 120_000L,
    /** The poll interval when the server gives none. */
    val taskPollIntervalMs: Long = 1_000L,
)
