package com.dradedex.agent.memory

/** What to open on the skills screen when [MemoryRuntime.requestOpen] is honoured: the skill with [draftId]. */
data class MemoryOpen(
    val draftId: String? = null,
)
