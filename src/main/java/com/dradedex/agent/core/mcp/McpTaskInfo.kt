package com.dradedex.agent.core.mcp

/** One MCP task's current view. */
data class McpTaskInfo(
    val taskId: String,
    val status: McpTaskStatus,
    val statusMessage: String? = null,
    val createdAt: String? = null,
    val lastUpdatedAt: String? = null,
    val ttlMs: Long? = null,
    val pollIntervalMs: Long? = null,
)
