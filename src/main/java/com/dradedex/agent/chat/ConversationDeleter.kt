package com.dradedex.agent.chat

import kotlinx.coroutines.flow.StateFlow

/**
 * Deletes a conversation with everything tied to it: its running task is cancelled, its triggers
 * are disarmed, the stored conversation is forgotten, then [afterDelete] removes what lives
 * outside the store (its workspace).
 */
class ConversationDeleter(
    private val conversations: ConversationStore,
    private val targets: StateFlow<Set<String>>,
    private val cancelTask: (String) -> Unit,
    private val triggerIds: (String) -> List<String>,
    private val disarm: (String) -> Unit,
    private val afterDelete: suspend (String) -> Unit,
) {
    /** What [delete] of [id] would stop, read now. */
    fun impact(id: String): DeleteImpact =
        DeleteImpact(runningTask = id in targets.value, schedules = triggerIds(id).size)

    suspend fun delete(id: String) {
        if (id in targets.value) cancelTask(id)
        triggerIds(id).forEach(disarm)
        conversations.delete(id)
        afterDelete(id)
    }
}
