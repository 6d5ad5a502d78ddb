package com.dradedex.agent.core.agent

import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.skills.SkillNote

/**
 * One finished turn of a conversation as stored: what the user asked ([userText]), the reply
 * ([outcome]) and its [status] ("done", "failed", "stopped", "pending" ...), plus what the run
 * left behind: memory and skill notes, claims it could not confirm, steering messages, replies
 * of interrupted/finished runs, run groups and the web page it kept open.
 */
data class Turn(
    val userText: String,
    val outcome: String,
    val status: String,
    val note: String? = null,
    val runId: String? = null,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
    val unconfirmed: List<String> = emptyList(),
    val result: String? = null,
    val steers: List<String> = emptyList(),
    val interruptedReplies: List<String> = emptyList(),
    val finishedReplies: List<String> = emptyList(),
    val groups: List<String> = emptyList(),
    val keptPage: String? = null,
    val keptPageClosed: String? = null,
)
