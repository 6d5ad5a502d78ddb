package com.dradedex.agent.core.cap.mcp

/** Keeps remote tool results too long to show whole; [save] returns a reference to the full text, or null. */
interface McpResultStore {
    fun save(serverId: String, tool: String, text: String): String?
}
