package com.dradedex.agent.memory

import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.skills.SkillNote

/** Memory and skill notes gathered for one run. */
data class RunNotes(
    val conversationId: String,
    val runId: String,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
)
