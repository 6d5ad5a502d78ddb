package com.dradedex.agent.ui

import com.dradedex.agent.chat.SharedFile
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.skills.SkillNote
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.task.SteerNote

/**
 * One exchange of the chat: the user's [goal], what the run did ([activities]), where it stands and
 * whether it is still [live]; once finished, the run it was and what it learned. [steers] are the
 * messages the user typed while it ran, [files] the files the agent shared in it.
 */
data class Exchange(
    val goal: String,
    val activities: List<RunEvent.Activity>,
    val status: ExchangeStatus,
    val live: Boolean,
    val runId: String? = null,
    val draft: String? = null,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
    val steers: List<SteerNote> = emptyList(),
    val files: List<SharedFile> = emptyList(),
    /** The question or confirmation the live run waits on the user for, else null. */
    val waitingOn: TaskState? = null,
) {
    /** The run's steps as the chat lists them, the newest one still running while [live]. */
    val steps: List<StepRow>
        get() = activities.mapIndexed { i, a ->
            val state = if (live && i == activities.lastIndex) StepState.Run else StepState.Ok
            StepRow(a.step, a.label, a.target.orEmpty(), state)
        }

    /** What the run is doing now: its newest step, blank before the first. */
    val line: String get() = activities.lastOrNull()?.label.orEmpty()
}
