package com.dradedex.agent.core.agent

import com.dradedex.agent.core.tool.LegacyNames

/** LegacyNames owns the rewrite; the loop keeps only the seam. */
internal fun LegacyNames.loopBlockRewrite(): (String) -> String = this::rewrite
