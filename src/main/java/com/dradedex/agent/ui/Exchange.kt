package com.dradedex.agent.ui

import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.skills.SkillNote
import com.dradedex.agent.core.record.RunEvent

/**
 * One exchange of the chat: the user's [goal], what the run did ([activities]), where it stands and
 * whether it is still [live]; once finished, the run it was and what it learned.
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
)
