package com.dradedex.agent.task

import android.content.Context
import android.util.Log
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.agent.RunOutcome
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.run.RunOrigin
import kotlin.jvm.internal.Ref

/**
 * Judges how the run went, downgrades a delivered trigger result when the
 * judged outcome is Partial or NotPossible, and learns from UI-origin runs
 * only. Each step logs its own failure and does not stop the others.
 */
internal suspend fun TaskService.judgeAndLearn(
    delivered: Ref.BooleanRef, run: TaskRun, end: TaskState, store: ConversationStore, app: Context,
) {
    // Judge first: the judged outcome drives the downgrade below and is
    // handed on to learnAfter.
    val outcome = runCatching { run.settleOutcome(end, store) }
        .onFailure { Log.w("HanaTask", "outcome judging failed", it) }
        .getOrNull()
    // A judged Partial/NotPossible turns a delivered success into a failed
    // trigger record.
    if (outcome?.outcome == RunOutcome.Partial || outcome?.outcome == RunOutcome.NotPossible)
        // Only a delivered success needs a downgrade: recordDelivery already records a delivered
        // failure, and records nothing when undelivered.
        if (delivered.element && end is TaskState.Succeeded) {
            run.triggerWindowKey?.let { key ->
                runCatching {
                    // The judge's reason when it gave one; blank or missing
                    // degrades to describe().
                    val reason = outcome?.reason?.takeIf { it.isNotBlank() } ?: TaskService.describe(end).second
                    // Comes after recordDelivery's delivered call for the same key.
                    TriggerRuntime.actionFailed(app, key, reason)
                }
                    .onFailure { Log.w("HanaTask", "could not downgrade trigger result", it) }
            }
        }
    // The downgrade above applies to every origin; only learning is limited to UI runs.
    if (run.provenance.origin != RunOrigin.Ui) return // only UI-origin runs are learned from
    // outcome is null when judging failed; learning still runs, given a null outcome.
    runCatching { run.learnAfter(end, outcome?.outcome, store) }
        .onFailure { Log.w("HanaTask", "learning after run failed", it) }
}
