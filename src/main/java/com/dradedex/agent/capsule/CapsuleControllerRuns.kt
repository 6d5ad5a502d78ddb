package com.dradedex.agent.capsule

import com.dradedex.agent.task.TaskRun
import com.dradedex.agent.task.TaskService
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Maps the live task runs to capsule rows. Runs that left the live list and are no
 * longer active are kept after the live ones; exchanges of runs that are gone are dropped.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun CapsuleController.capsuleRuns(live: Flow<List<TaskRun>>): Flow<List<CapsuleRun>> {
    var previous: List<TaskRun> = emptyList()
    return live.flatMapLatest { current ->
        val finished = previous.filter { r -> current.none { it === r } && !TaskService.isActive(r.state.value) }
        previous = current
        val all = current + finished
        // Trim the exchanges to the keys of the rows about to be shown.
        exchanges.keys.retainAll(all.map { it.key }.toSet())
        // combine over an empty list never emits, so the empty result is sent explicitly.
        if (all.isEmpty()) {
            flowOf(emptyList<CapsuleRun>())
        } else {
            val perRun = all.map { r ->
                val visualFlow = combine(r.webOpen, r.frames) { webOpen, frame -> webOpen || frame != null }
                combine(r.state, r.takeoverStage, r.activities, r.displayId, visualFlow) { state, stage, activities, displayId, visual ->
                    CapsuleRun(
                        r.key, r.conversationId, state, stage, r.goal, exchange(r, state, activities),
                        runId = r.runId.value,
                        visible = displayId >= 0 || visual || activities.isNotEmpty(),
                    )
                }.combine(r.steers) { run, steers -> run.copy(steers = steers) }
            }
            // The queue's value is ignored. Each change only recomputes the queue positions.
            combine(perRun) { it.toList() }.combine(takeoverQueue.changes) { runs, _ ->
                runs.map { run ->
                    var shown = run
                    val takeover = all.firstOrNull { it.key == run.key }?.takeover
                    if (takeover != null) {
                        val ahead = takeoverQueue.ahead(takeover)
                        // Only runs that are waiting in the takeover queue show their position.
                        if (ahead >= 0) {
                            shown = run.copy(queueAhead = ahead, queueBehind = takeoverQueue.behind(takeover))
                        }
                    }
                    shown
                }
            }
        }
    }
}
