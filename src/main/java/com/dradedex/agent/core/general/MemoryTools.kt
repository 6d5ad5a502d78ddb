/*
 * Holds the shared check that memory tools need both memory and utterances configured.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.tool.ToolContext

private const val MEMORY_SEARCH_LIMIT = 8

internal fun memoryOn(ctx: ToolContext) = ctx.config.memory != null && ctx.config.utterances != null
