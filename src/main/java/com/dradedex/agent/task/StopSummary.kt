package com.dradedex.agent.task

import android.util.Log
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.agent.Turn

// Replaces the text of the run's turn [runId] with the stop summary. Returns
// the outcome so the caller can see whether the summary was saved.
internal suspend fun saveStopSummary(store: ConversationStore, run: TaskRun, runId: String, text: String): Result<Unit> {
    // runCatching also catches CancellationException, so a cancelled save comes back as a failure.
    val result = runCatching {
        store.updateTurn(run.conversationId, runId) { it.copy(outcome = text) }
    }
    result.exceptionOrNull()?.let { Log.w("HanaTask", "could not save stop summary", it) }
    return result
}
