/*
 * Holds the memory screen's whole state as one immutable value, and pendingCount is worked out on
 * each read from pending memories, skill drafts and draft-stage app knowledge.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.core.knowledge.AppKnowledgeStage
import com.dradedex.agent.settings.MemorySwitches

/**
 * clearStage starts at 0, and the clear label asks to continue only while it is 1.
 */
data class MemoryUi(
    val segment: Segment = Segment.Memories,
    val query: String = "",
    val pending: List<Row> = emptyList(),
    val rows: List<Row> = emptyList(),
    val brokenNotice: String? = null,
    val switches: MemorySwitches = MemorySwitches(),
    val message: String? = null,
    val clearStage: Int = 0,
    val skills: SkillsUi = SkillsUi(),
) {
    /** Pending memories plus skill drafts plus app knowledge still in draft. */
    val pendingCount: Int
        get() = pending.size + skills.drafts.size +
            skills.appKnowledge.count { it.stage == AppKnowledgeStage.Draft }
}
