package com.dradedex.agent.ui

import com.dradedex.agent.core.tool.ToolIndex

/** Tool key → the title shown for it: the tool's own label, else its key unchanged. */
class ToolLabels(private val tools: ToolIndex) {
    fun label(key: String): String = tools[key]?.label?.takeIf { it.isNotBlank() } ?: key
}
