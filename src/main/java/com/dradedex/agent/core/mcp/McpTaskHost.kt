package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.run.RunSpec

/**
 * Host surface the MCP task tools need from the agent runtime.
 */
interface McpTaskHost {
    /**
     * Start a run for [spec]. The returned link's [McpTaskLink.events] is the run's event stream.
     */
    fun submit(spec: RunSpec): McpTaskLink
}
