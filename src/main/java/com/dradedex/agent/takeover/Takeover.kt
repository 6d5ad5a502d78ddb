package com.dradedex.agent.takeover

import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.tool.HandBack
import com.dradedex.agent.core.tool.HandBackOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One run's hand-over to the user. While the run waits for the user ([TaskState.WaitingTakeover])
 * the takeover is [Stage.Waiting] in the [queue]; the user takes over ([takeOver], only when first
 * in the queue) and the stage is [Stage.HandedOver]; the user hands back, says it is finished, or
 * skips the step, and the run resumes through [resume] with the matching [HandBack].
 *
 * Each wait gets its own [waitKey], so an action from an old notification cannot act on a newer
 * wait: a given key must match the current one (a null key acts on whatever wait is current).
 */
class Takeover(
    private val queue: TakeoverQueue,
    private val resume: suspend (HandBack) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    enum class Stage { None, Waiting, HandedOver }

    private val _stage = MutableStateFlow(Stage.None)
    val stage: StateFlow<Stage> = _stage.asStateFlow()

    /** Why the last takeover request was not taken ("queued": another run has the user's input). */
    private val _problem = MutableStateFlow<String?>(null)
    val problem: StateFlow<String?> = _problem.asStateFlow()

    @Volatile
    var waitKey: Int? = null
        private set

    private var lastKey = 0
    private var handedAt = 0L

    /** Follows the run's state: a takeover wait opens a stage, any other state closes it. */
    @Synchronized
    fun onState(state: TaskState) {
        if (state is TaskState.WaitingTakeover) {
            if (_stage.value == Stage.None) {
                waitKey = ++lastKey
                _problem.value = null
                _stage.value = Stage.Waiting
                queue.join(this)
            }
        } else if (_stage.value != Stage.None) {
            close()
        }
    }

    /** This run got to the front of the queue: a refused takeover may now go ahead. */
    fun reachedFront() {
        _problem.value = null
    }

    private fun matches(key: Int?) = key == null || key == waitKey

    /** The user takes over; false when there is no such wait or another run is ahead. */
    @Synchronized
    fun takeOver(key: Int? = null): Boolean {
        if (_stage.value != Stage.Waiting || !matches(key)) return false
        if (!queue.isFirst(this)) {
            _problem.value = QUEUED
            return false
        }
        _problem.value = null
        handedAt = clock()
        _stage.value = Stage.HandedOver
        return true
    }

    /** The user gives control back ([finished]: the user did the step). */
    suspend fun handBack(key: Int? = null, finished: Boolean = false, note: String? = null): Boolean =
        end(key) { duration -> HandBack(HandBackOutcome.complete, userFinished = finished, durationMs = duration, note = note) }

    /** The user skips the step: the run goes on without it. */
    suspend fun skip(key: Int? = null): Boolean =
        end(key) { duration -> HandBack(HandBackOutcome.skipped, durationMs = duration) }

    /** The run ended or was stopped: a pending wait is aborted and leaves the queue. */
    suspend fun cancel() {
        val open = synchronized(this) { (_stage.value != Stage.None).also { if (it) close() } }
        if (open) runCatching { resume(HandBack(HandBackOutcome.aborted)) }
    }

    private suspend fun end(key: Int?, result: (Long?) -> HandBack): Boolean {
        val back = synchronized(this) {
            if (_stage.value == Stage.None || !matches(key)) return false
            val duration = if (_stage.value == Stage.HandedOver) clock() - handedAt else null
            close()
            result(duration)
        }
        resume(back)
        return true
    }

    private fun close() {
        _stage.value = Stage.None
        waitKey = null
        _problem.value = null
        queue.leave(this)
    }

    companion object {
        const val QUEUED = "queued"
    }
}
