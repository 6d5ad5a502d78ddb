package com.dradedex.agent.core.agent

import com.dradedex.agent.core.tool.ToolDispatcher

/** The batch's surface lookup is the dispatcher's own. */
internal fun ToolDispatcher.batchSurfaceOf(): (String) -> String = this::surfaceOf
