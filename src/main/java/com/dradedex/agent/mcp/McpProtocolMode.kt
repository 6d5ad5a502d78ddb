package com.dradedex.agent.mcp

/** Which MCP handshake a remote server gets. */
enum class McpProtocolMode {
    /** Stateless discovery first, the 2025 initialize handshake when the server refuses it. */
    AUTO,

    /** Only the 2025 initialize-based session. */
    LEGACY_2025,

    /** Only the 2026-07-28 stateless discovery. */
    MODERN_2026,
}
