package com.dradedex.agent.capsule

import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.task.SteerNote
import com.dradedex.agent.takeover.Takeover
import com.dradedex.agent.ui.Exchange

/**
 * One task run as the capsule sees it: its state and takeover stage, its folded [exchange], and its
 * place in the takeover queue ([queueAhead] is -1 when it is not queued).
 */
data class CapsuleRun(
    val key: String,
    val conversationId: String,
    val state: TaskState,
    val stage: Takeover.Stage,
    val goal: String,
    val exchange: Exchange? = null,
    val runId: String? = null,
    val visible: Boolean = false,
    val steers: List<SteerNote> = emptyList(),
    val queueAhead: Int = -1,
    val queueBehind: Int = 0,
)
