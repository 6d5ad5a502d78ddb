package com.dradedex.agent.task

import android.graphics.Bitmap
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.chat.SharedFile
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.takeover.Takeover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The live tasks of the process, one per conversation at most, and what the screens read of them:
 * the run the chat follows ([shownTask]) with its state, takeover stage and frames, which
 * conversations are busy, the steers and activities per conversation, and the runs that ended.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TaskCenterState {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _runs = MutableStateFlow<List<TaskRun>>(emptyList())
    val runs: StateFlow<List<TaskRun>> = _runs.asStateFlow()

    private val _shownTask = MutableStateFlow<String?>(null)
    /** The conversation whose run the chat screen follows. */
    val shownTask: StateFlow<String?> = _shownTask.asStateFlow()

    /** The followed run: the shown conversation's, else the newest. */
    private val shown = combine(_runs, _shownTask) { list, conv ->
        list.firstOrNull { it.conversationId == conv } ?: list.lastOrNull()
    }.stateIn(scope, SharingStarted.Eagerly, null)

    val state: StateFlow<TaskState> = shown.flatMapLatest { it?.state ?: flowOf(TaskState.Idle) }
        .stateIn(scope, SharingStarted.Eagerly, TaskState.Idle)

    val takeoverStage: StateFlow<Takeover.Stage> = shown.flatMapLatest { it?.takeoverStage ?: flowOf(Takeover.Stage.None) }
        .stateIn(scope, SharingStarted.Eagerly, Takeover.Stage.None)

    val frames: StateFlow<Bitmap?> = shown.flatMapLatest { it?.frames ?: flowOf(null) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    private val _pipInput = MutableStateFlow<PipInput?>(null)
    /** The input path of the followed run's virtual display, for the picture-in-picture. */
    val pipInput: StateFlow<PipInput?> = _pipInput.asStateFlow()

    /** Conversations with a live run. */
    val activeConversations: StateFlow<Set<String>> = _runs.flatMapLatest { list ->
        if (list.isEmpty()) flowOf(emptySet())
        else combine(list.map { r -> r.state.map { s -> r.conversationId.takeIf { TaskService.isActive(s) } } }) {
            it.filterNotNull().toSet()
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** Some run is working or waiting on the user. */
    val busy: StateFlow<Boolean> = activeConversations.map { it.isNotEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** Each conversation's steers. */
    val steers: StateFlow<Map<String, List<SteerNote>>> = _runs.flatMapLatest { list ->
        if (list.isEmpty()) flowOf(emptyMap())
        else combine(list.map { r -> r.steers.map { r.conversationId to it } }) { it.toMap() }
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Each conversation's activities (what the run did, shown under the message). */
    val activities: StateFlow<Map<String, List<RunEvent.Activity>>> = _runs.flatMapLatest { list ->
        if (list.isEmpty()) flowOf(emptyMap())
        else combine(list.map { r -> r.activities.map { r.conversationId to it } }) { it.toMap() }
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    private val _sharedFiles = MutableStateFlow<Map<String, List<SharedFile>>>(emptyMap())
    /** Files runs shared with the user, by conversation, until the turn is saved. */
    val sharedFiles: StateFlow<Map<String, List<SharedFile>>> = _sharedFiles.asStateFlow()

    private val _summarizing = MutableStateFlow<Set<String>>(emptySet())
    /** Conversations whose stopped run is being summed up. */
    val summarizing: StateFlow<Set<String>> = _summarizing.asStateFlow()

    private val _endedRunId = MutableStateFlow<String?>(null)
    /** The run id of the run that ended last. */
    val endedRunId: StateFlow<String?> = _endedRunId.asStateFlow()

    private val _endedRunIds = MutableStateFlow<Map<String, String>>(emptyMap())
    /** The last ended run id of each conversation. */
    val endedRunIds: StateFlow<Map<String, String>> = _endedRunIds.asStateFlow()

    private val _parallelLimit = MutableStateFlow(ParallelLimit(1))
    val parallelLimit: StateFlow<ParallelLimit> = _parallelLimit.asStateFlow()

    fun run(conversationId: String): TaskRun? = _runs.value.firstOrNull { it.conversationId == conversationId }

    fun byConversation(conversationId: String): TaskRun? = run(conversationId)

    fun byKey(key: String): TaskRun? = _runs.value.firstOrNull { it.key == key }

    /** Follow [conversationId]'s run on the chat screen. */
    fun show(conversationId: String) {
        _shownTask.value = conversationId
        _pipInput.value = run(conversationId)?.activePipInput
    }

    fun add(run: TaskRun) {
        _runs.update { list -> list.filter { it.key != run.key } + run }
        if (_shownTask.value == null) _shownTask.value = run.conversationId
    }

    fun remove(run: TaskRun) {
        _runs.update { list -> list.filter { it !== run } }
        run.runId.value?.let { id ->
            _endedRunId.value = id
            _endedRunIds.update { it + (run.conversationId to id) }
        }
        _sharedFiles.update { it - run.conversationId }
        if (_pipInput.value != null && _pipInput.value === run.activePipInput) _pipInput.value = null
    }

    /** The run's display input changed; the followed run's one goes to the picture-in-picture. */
    fun pipChanged(run: TaskRun) {
        if (shown.value === run) _pipInput.value = run.activePipInput
    }

    fun share(conversationId: String, file: SharedFile) {
        _sharedFiles.update { it + (conversationId to (it[conversationId].orEmpty() + file)) }
    }

    fun setSummarizing(conversationId: String, on: Boolean) {
        _summarizing.update { if (on) it + conversationId else it - conversationId }
    }

    fun setParallelLimit(limit: ParallelLimit) {
        _parallelLimit.value = limit
    }

    /** A second virtual display was refused: parallel runs are limited to one from now on. */
    fun markSecondDisplayFailed() {
        _parallelLimit.update { ParallelLimit(1, ParallelCapability.SECOND_DISPLAY_FAILED) }
    }
}
