package com.dradedex.agent.core.agent

import com.dradedex.agent.core.tool.Until

/** 批量执行中的一步：工具名、参数 JSON 与可选的 until 条件。 */
data class BatchStep(val tool: String, val argsJson: String, val until: Until? = null)
