package com.dradedex.agent.ui

import com.dradedex.agent.memory.RunNotes

/**
 * What the learning notes under a reply can do: undo or approve what memory learned, forget a
 * memory, open, restore or delete a learned skill, and keep a run's notes with its turn.
 */
interface LearningActions {
    /** Undoes the memory change behind [token]; false when there is nothing to undo. */
    suspend fun undo(token: String): Boolean

    /** Approves the pending memory [pendingId]; false when it is no longer pending. */
    suspend fun approve(pendingId: String): Boolean

    /** Forgets (rejects) the memory [memoryId]; false when it could not be forgotten. */
    suspend fun forget(memoryId: String): Boolean

    /** Opens the skill drafted as [draftId]. */
    fun viewSkill(draftId: String)

    /** Brings the skill [name] back. */
    suspend fun restoreSkill(name: String)

    /** Deletes the skill [name]. */
    suspend fun deleteSkill(name: String)

    /** Publishes [notes] and keeps them on their turn. */
    suspend fun save(notes: RunNotes)
}
