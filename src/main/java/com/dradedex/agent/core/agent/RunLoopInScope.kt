package com.dradedex.agent.core.agent

import com.dradedex.agent.core.run.RunInbox
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the loop as an async child on the inbox's signal and exposes it as the loop's job;
 * a cancel requested before the job was set cancels it at once.
 */
suspend fun runLoopInScope(
    loop: AgentLoop, task: String, priorTurns: List<Turn>, inbox: RunInbox?,
): TaskState = coroutineScope {
    // Runs under the inbox's signal when there is an inbox.
    val body = async(inbox?.signal ?: EmptyCoroutineContext) {
        loop.loop(task, priorTurns, inbox)
    }
    loop.job = body
    // Checked only after the job is published, so an earlier cancel is not lost.
    if (loop.cancelRequested) {
        body.cancel()
    }
    body.await()
}
