package com.dradedex.agent.core.general

import com.dradedex.agent.core.tool.ToolContext

/**
 * True when a task memory store is configured.
 */
internal fun taskMemoryOn(ctx: ToolContext): Boolean =
    ctx.config.taskMemoryStore != null
