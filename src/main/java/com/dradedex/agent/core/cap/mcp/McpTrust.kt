package com.dradedex.agent.core.cap.mcp

/** How far a remote MCP server's own tool annotations are believed. */
enum class McpTrust {
    /** Annotations never lower a tool's risk: a read-only hint still counts as a change. */
    Restricted,

    /** A read-only hint makes the tool a read. */
    TrustAnnotations,
}
