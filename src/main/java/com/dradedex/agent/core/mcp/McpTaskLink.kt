package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.run.RunEventBus
import com.dradedex.agent.core.run.RunId

/**
 * Handle to an agent run started for an MCP task. [events] carries the run's event stream;
 * [cancel] ends the underlying run.
 */
class McpTaskLink(
    val id: RunId,
    val events: RunEventBus,
    val cancel: () -> Unit = {},
)
