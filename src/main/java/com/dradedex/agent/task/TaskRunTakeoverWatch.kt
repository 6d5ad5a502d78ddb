package com.dradedex.agent.task

import com.dradedex.agent.takeover.Takeover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

/** problem 도 본다 — stage 나 problem 이 바뀔 때마다 stage 를 다시 게시하고 알림을 갱신한다. */
internal class TaskRunTakeoverWatch(private val handover: Takeover, private val run: TaskRun) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // combine emits nothing until both stage and problem have produced a first value.
        combine(handover.stage, handover.problem) { stage, _ -> stage }
            .collect {
                // Publish the stage first, then refresh, on every combined emission.
                run._takeoverStage.value = it
                run.service.refreshNotifications(run)
            }
    }
}
