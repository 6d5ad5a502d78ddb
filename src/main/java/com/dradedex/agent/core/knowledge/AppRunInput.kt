package com.dradedex.agent.core.knowledge

import com.dradedex.agent.core.agent.RunOutcome
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.tool.ToolIndex

/**
 * Inputs for learning from a finished run: its goal, final state, outcome, event log and tools.
 */
data class AppRunInput(
    val runId: String,
    val goal: String,
    val end: TaskState,
    val outcome: RunOutcome,
    val events: List<RunEvent>,
    val tools: ToolIndex,
)
