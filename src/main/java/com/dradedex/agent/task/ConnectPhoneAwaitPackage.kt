/*
 * Waits through the service on the claim key for package and user, passing this run's key, timeout
 * and free check.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.uistate.AppWait

internal suspend fun connectPhoneAwaitPackage(
    run: TaskRun,
    pkg: String,
    user: Int?,
    timeoutMs: Long,
    free: suspend () -> Boolean,
): AppWait = run.service.awaitPackage(
    TaskRun.connectPhoneClaimKey(pkg, user),
    run.key,
    timeoutMs,
    free,
)
