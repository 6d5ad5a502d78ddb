package com.dradedex.agent.core.capability

import com.dradedex.agent.core.tool.ToolExecution

/**
 * What pacing did before a screen write: how long it waited, the idle scrolls it made, and the
 * result to stop with instead of writing, if any.
 */
data class Paced(
    val waitMs: Long = 0L,
    val idleScrolls: Int = 0,
    val stop: ToolExecution? = null,
) {
    companion object {
        val NONE = Paced()
    }
}
