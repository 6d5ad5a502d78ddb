/*
 * Shows the web stack for takeover, with task actions built for this run's key.
 */
package com.dradedex.agent.task

import com.dradedex.agent.cap.web.WebHandover
import com.dradedex.agent.cap.web.WebStack
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.showWebHandover(
    stack: WebStack,
    reason: String,
    message: String,
    key: Int,
    run: TaskRun,
): Boolean = stack.showForTakeover(
    reason,
    message,
    key,
    WebHandover.taskActions(run.service, key, run.key),
) {
    // Yields the takeover wait key as text, or null when there is no takeover or no wait key.
    run.takeover?.waitKey?.toString()
}
