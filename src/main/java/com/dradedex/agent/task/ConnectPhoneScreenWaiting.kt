/*
 * Wraps the package wait in the run's waiting-for-app step, labelled with the app label the
 * notifier derives from the package.
 */
package com.dradedex.agent.task

import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.core.uistate.AppWait

internal suspend fun connectPhoneScreenWaiting(
    run: TaskRun,
    pkg: String,
    user: Int?,
    timeoutMs: Long,
    free: suspend () -> Boolean,
): AppWait =
    run.waitingForApp(ConfirmationNotifier.appLabel(run.service, pkg)) {
        connectPhoneAwaitPackage(run, pkg, user, timeoutMs, free)
    }
