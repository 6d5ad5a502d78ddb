/*
 * Tears down a finished task run. It records which apps stay open, writes final usage and closes
 * the recording, restores muted audio, ends recovery tracking, and closes the watchers. It then
 * launches a background idle tick for memory consolidation and returns that launched Job. The
 * outer finally closes the resource scope even if an earlier step throws.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.resource.ResourceScope
import com.dradedex.agent.core.uistate.AfterTaskMarks
import com.dradedex.agent.core.usage.RunUsageTally
import com.dradedex.agent.record.RunHandle
import com.dradedex.agent.record.RunStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun endTask(
    task: TaskRun,
    assistant: Ref.ObjectRef<TaskRun.PhoneSide?>,
    recording: Ref.ObjectRef<RunHandle?>,
    mute: Ref.ObjectRef<AudioMute?>,
    watcher: Ref.ObjectRef<DeviceStateWatcher?>,
    thermalBinding: Ref.ObjectRef<AutoCloseable?>,
    resources: ResourceScope,
    afterTaskMarks: Ref.ObjectRef<AfterTaskMarks?>,
    runUsage: RunUsageTally,
    runStore: Ref.ObjectRef<RunStore?>,
): Job {
    return try {
        // If the shell died, readout is null, so the after-task app snapshot is skipped.
        val readout = assistant.element?.takeIf { !task.shellDied }
        val view = readout?.display?.current
        val afterApps = if (readout != null && view != null) {
            AppsAfterTaskEnd.finish(readout.shell, view.displayId, afterTaskMarks.element)
        } else {
            null
        }
        recording.element?.let { log ->
            afterApps?.let { close ->
                log.event(RunEvent.State(System.currentTimeMillis(), "apps_after_task", close.detail))
            }
            log.event(runUsage.event(System.currentTimeMillis()))
            log.close()
        }
        // endRun still runs if restoring audio throws.
        try {
            mute.element?.restoreAll()
        } finally {
            task.recovery.endRun(task.key)
        }
        watcher.element?.close()
        // A failure while closing the thermal binding is swallowed, and the reference is cleared
        // either way.
        runCatching { thermalBinding.element?.close() }
        thermalBinding.element = null
        task.memoryRuntime.scope.launch(Dispatchers.IO) {
            // onIdleTick gets true only when the service's task state is not busy, and any failure
            // is discarded.
            runCatching {
                task.memoryRuntime.sleepConsolidationWorker()
                    .onIdleTick(!task.service.taskState.busy.value)
            }
        }
    } finally {
        resources.close()
    }
}
