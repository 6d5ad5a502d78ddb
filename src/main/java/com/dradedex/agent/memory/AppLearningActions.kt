package com.dradedex.agent.memory

import android.content.Context
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.skills.PersonalSkill
import com.dradedex.agent.skills.PersonalSkillFiles
import com.dradedex.agent.ui.LearningActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [LearningActions] backed by the active memory runtime plus the on-disk skill store. */
class AppLearningActions(
    private val context: Context,
    private val memory: MemoryRuntime,
) : LearningActions {

    /**
     * A getter rather than a stored field, so every action reads memory.store() afresh and works
     * on whichever store the runtime holds at the time of the call.
     */
    private val store: MemoryStore get() = memory.store()
    private val skills: PersonalSkillFiles get() = memory.skills()

    /** Runs the potentially blocking store / skill-file work on [Dispatchers.IO]. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    override suspend fun undo(token: String): Boolean = io { store.undo(token) }

    override suspend fun approve(pendingId: String): Boolean = io { store.approve(pendingId) }

    /**
     * A failed Result becomes false, so the caller gets no exception here.
     */
    override suspend fun forget(memoryId: String): Boolean = io { store.forget(memoryId).isSuccess }

    // Asks the memory runtime to open the given skill.
    override fun viewSkill(draftId: String) = memory.requestOpen(MemoryOpen(draftId = draftId))

    // Revives the skill with its restored status and clears its tags.
    override suspend fun restoreSkill(name: String) {
        io { skills.update(name) { skill: PersonalSkill -> skill.copy(status = skill.restoredStatus(), tags = emptyList()) } }
    }

    // Removes the skill entirely.
    override suspend fun deleteSkill(name: String) {
        io { skills.remove(name) }
    }

    override suspend fun save(notes: RunNotes) {
        // Runs before the I/O block and outside it, so the notes are published even if the turn
        // update below fails.
        memory.publish(notes)
        // Persist on the turn so it reloads with the chat. Best-effort: a failure is captured here.
        io {
            // The Result is discarded, so save never throws for a storage failure, and the
            // published notes can then lack a persisted copy on the turn.
            runCatching {
                ConversationStore.shared(context)
                    .updateTurn(notes.conversationId, notes.runId) { turn: Turn ->
                        turn.copy(
                            memoryNotes = notes.memoryNotes,
                            usedMemory = notes.usedMemory,
                            skillNotes = notes.skillNotes,
                        )
                    }
            }
        }
    }
}
