package com.dradedex.agent.core.general

import com.dradedex.agent.core.tool.ToolContext

/**
 * True when a temporal fact graph is configured.
 */
internal fun factGraphOn(ctx: ToolContext): Boolean =
    ctx.config.factGraph != null
