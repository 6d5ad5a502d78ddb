package com.dradedex.agent.task

import android.graphics.Bitmap
import android.os.IBinder
import android.util.Log
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.agent.AgentLoop
import com.dradedex.agent.core.agent.JudgedOutcome
import com.dradedex.agent.core.agent.RunOutcome
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.replay.asGraph
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.ChannelPrompt
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunInbox
import com.dradedex.agent.core.run.RunPhase
import com.dradedex.agent.core.run.RunProvenance
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.run.StoredRun
import com.dradedex.agent.core.memory.Change
import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.memory.MemoryStatus
import com.dradedex.agent.core.memory.NoteKind
import com.dradedex.agent.memory.MemoryRuntime
import com.dradedex.agent.memory.RunNotes
import com.dradedex.agent.record.RunHandle
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.takeover.Takeover
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.a11y.AndroidScreen
import com.dradedex.agent.cap.phone.a11y.LazyPhoneScreen
import com.dradedex.agent.cap.phone.display.LazyDisplay
import com.dradedex.agent.cap.phone.shell.ShellBinding
import com.dradedex.agent.core.cap.phone.OperatingPace
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.resource.ResourceScope
import com.dradedex.agent.core.tool.HandBackOutcome
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.AfterTaskMarks
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.usage.RunUsageTally
import com.dradedex.agent.shell.IHanaShell
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One task: the agent working on [goal] in conversation [conversationId], from its start to its
 * saved turn. It publishes its state for the screens and notifications, takes the user's
 * answers, confirmations, steers and takeover actions, and at its end saves the turn, records the
 * run and delivers the result.
 */
class TaskRun(
    val service: TaskService,
    val key: String,
    val goal: String,
    val conversationId: String,
    val provenance: RunProvenance = RunProvenance(),
    /** Started beside other runs (parallel tasks on). */
    val parallel: Boolean = false,
    /** The schedule window that started this run. */
    val triggerWindowKey: String? = null,
    /** The id a remote (MCP) caller knows this run by. */
    val mcpExternalId: String? = null,
    /** Where the result goes when the run came in over a channel. */
    val channelPeer: ChannelPeer? = null,
    /** The chat message that started the run. */
    val messageId: String? = null,
) {
    internal val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    val state: StateFlow<TaskState> = _state.asStateFlow()

    internal val _takeoverStage = MutableStateFlow(Takeover.Stage.None)
    val takeoverStage: StateFlow<Takeover.Stage> = _takeoverStage.asStateFlow()

    private val _activities = MutableStateFlow<List<RunEvent.Activity>>(emptyList())
    val activities: StateFlow<List<RunEvent.Activity>> = _activities.asStateFlow()

    internal val _displayId = MutableStateFlow(-1)
    val displayId: StateFlow<Int> = _displayId.asStateFlow()

    internal val _webOpen = MutableStateFlow(false)
    val webOpen: StateFlow<Boolean> = _webOpen.asStateFlow()

    internal val _frames = MutableStateFlow<Bitmap?>(null)
    val frames: StateFlow<Bitmap?> = _frames.asStateFlow()

    private val _steers = MutableStateFlow<List<SteerNote>>(emptyList())
    val steers: StateFlow<List<SteerNote>> = _steers.asStateFlow()

    private val _runId = MutableStateFlow<String?>(null)
    /** The id of this run's record, once it has one. */
    val runId: StateFlow<String?> = _runId.asStateFlow()

    val inbox = RunInbox()
    internal val publishLock = Any()

    @Volatile
    var ended = false
        private set

    @Volatile
    var shellDied = false

    @Volatile
    var activePipInput: PipInput? = null
        set(value) { field = value; service.taskState.pipChanged(this) }

    @Volatile
    var gate: TaskGate? = null

    /**
     * The run's phone side once it connected: the helper, the run's virtual display and the
     * screen over them.
     */
    class PhoneSide(val shell: IHanaShell, val display: LazyDisplay?, val screen: AndroidScreen?)

    internal val phoneSide = Ref.ObjectRef<PhoneSide?>()
    internal val dispatcherRef = Ref.ObjectRef<ToolDispatcher?>()
    /** The run's web stacks (its own, and a child run's), closed at its end. */
    internal val webStacks = java.util.concurrent.CopyOnWriteArrayList<com.dradedex.agent.cap.web.WebStack>()
    /** What the run holds (the shell binding, its display), closed at its end. */
    internal val resources = ResourceScope()
    private val shellUp = MutableStateFlow(false)
    internal val side = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val watcher = Ref.ObjectRef<DeviceStateWatcher?>()

    /** The run's watch on the device (lock, display), made on first use and closed at the run's end. */
    private fun deviceStates(): DeviceStateWatcher =
        watcher.element ?: DeviceStateWatcher(service) { _displayId.value }.also { watcher.element = it }
    internal val runUsage = RunUsageTally()

    /** The run's detailed trace, when detailed traces are on. */
    @Volatile
    internal var trace: com.dradedex.agent.core.trace.RunTrace? = null

    /** The phone screen the run's phone tools read and drive, connected when a tool first needs it. */
    val phoneScreen: LazyPhoneScreen = LazyPhoneScreen { connectPhone() }

    private suspend fun connectPhone(): ScreenPort {
        val phone = PhoneServices.of(service)
        val binding = resources.acquire(EmptyCoroutineContext, { _: ShellBinding -> phone.sharedShell.release() }) { phone.sharedShell.acquire() }
        val shell = withTimeoutOrNull(SHELL_WAIT_MS) { binding.shell.first { it != null } }
        // The gate's shell-off pause follows the helper's binding from here on.
        side.launch { binding.shell.map { it != null }.collect(TaskRunShellUpCollector(shellUp)) }
        val death = IBinder.DeathRecipient { shellDied = true; shellUp.value = false }
        val states = deviceStates()
        return executePhoneScreen(
            binding, death, shell?.asBinder(), side, service.applicationContext.resources.displayMetrics, OperatingPace.DEFAULT,
            (service.application as com.dradedex.agent.HanaApp).appAccess, phoneSide.element, states, shellUp, resources, dispatcherRef.element, null, null,
            GuideCatalog.loadBundled(),
        )
    }

    @Volatile
    internal var agent: AgentLoop? = null

    @Volatile
    private var job: Job? = null

    @Volatile
    private var cancelled = false

    /** The loop waits on a takeover until the hand-back, which it returns as the tool's result. */
    val takeover: Takeover = Takeover(service.resources.takeoverQueue, { back ->
        val web = webHandedOver?.also { webHandedOver = null }?.await()?.let { (stack, reason) ->
            coroutineScope { returnWebFromTakeover(stack, loggedIn = reason == "login" && back.outcome == HandBackOutcome.complete) }
        }
        phoneWatchJob?.cancel()
        val phone = phoneWatch.also { phoneWatchJob = null; phoneWatch = null }
        agent?.answerTakeover(web?.let { back.copy(inputCount = it.inputCount, stoppedAt = it.stoppedAt) }
            ?: phone?.let { back.copy(inputCount = it.inputCount, stoppedAt = it.lastActivity) } ?: back)
    })

    /** The user's inputs in the run's app during a phone takeover, and the job that counts them. */
    @Volatile
    internal var phoneWatch: com.dradedex.agent.takeover.HandoverActivityCounter? = null
    @Volatile
    internal var phoneWatchJob: kotlinx.coroutines.Job? = null

    /** The web page shown to the user in the current takeover, with the takeover's reason. */
    @Volatile
    internal var webHandedOver: kotlinx.coroutines.Deferred<Pair<com.dradedex.agent.cap.web.WebStack, String>?>? = null

    val env: TaskEnvironment get() = TaskEnvironment.of(service)
    val recovery: TaskRecovery get() = (service.application as TaskRecovery.Owner).taskRecovery
    val memoryRuntime: MemoryRuntime get() = MemoryRuntime.of(service)

    /** The question of a channel run that waits for its answer over the channel. */
    data class ActiveAsk(override val askId: String, override val prompt: String) : ChannelPrompt

    @Volatile
    var activeAsk: ActiveAsk? = null
        private set

    /** What the model last said it was doing: a stopped run keeps it as its stop summary. */
    @Volatile
    private var said: String? = null

    internal fun setState(value: TaskState) {
        _state.value = value
    }

    /** Publishes [value] and refreshes the run's notification; an ended run keeps its end state. */
    fun publish(value: TaskState) {
        synchronized(publishLock) {
            if (ended) return
            setState(value)
        }
        if (value is TaskState.Running) { postPendingSteers(); value.narration?.let { said = it } }
        activeAsk = (value as? TaskState.WaitingInput)?.let { ActiveAsk(activeAsk?.askId ?: UUID.randomUUID().toString(), it.prompt) }
        service.refreshNotifications(this)
    }

    fun addActivity(activity: RunEvent.Activity) {
        _activities.update { it + activity }
    }

    // ---- the user's answers -------------------------------------------------------------------

    /** Answers the question the run waits on; [tooLate] runs when it no longer waits. */
    fun answer(text: String, tooLate: () -> Unit) {
        val loop = agent
        if (state.value !is TaskState.WaitingInput || loop == null) return tooLate()
        loop.answerInput(text)
    }

    /** A channel's answer to the ask [askId]; false when the run no longer waits on it. */
    fun answerFromChannel(text: String, askId: String): Boolean {
        if (activeAsk?.askId != askId) return false
        var late = false
        answer(text) { late = true }
        return !late
    }

    /** The channel dropped the ask [askId]: the run is told there is no answer. */
    fun cancelAsk(askId: String) {
        if (activeAsk?.askId != askId) return
        activeAsk = null
        agent?.answerInput("")
    }

    /** Allows ([approved]) or refuses the confirmation [requestKey] the run waits on. */
    fun confirm(requestKey: Int, approved: Boolean): Boolean {
        val loop = agent ?: return false
        // The key is the request's hash, as the cards that show it compute it.
        if ((state.value as? TaskState.WaitingConfirmation)?.request?.hashCode() != requestKey) return false
        loop.answerConfirmation(approved)
        return true
    }

    // ---- steering ----------------------------------------------------------------------------

    /** A second message while the run works: queued, and taken by the run at its next step. */
    fun steer(messageId: String, text: String, remote: Boolean = false): SteerNote {
        val note = SteerNote(messageId, text, SteerState.Pending, remote)
        _steers.update { it + note }
        // A run that works right now takes it at once; one that waits takes it when it goes on.
        if (state.value is TaskState.Running) postPendingSteers()
        return note
    }

    /** A remote steer; returns how the run reports it ("received"), null once the run ended. */
    fun steerRemote(text: String): String? {
        if (ended) return null
        val note = steer(UUID.randomUUID().toString(), text, remote = true)
        return note.id
    }

    /** Takes back the steer [messageId]; only a steer the run has not taken yet can be withdrawn. */
    fun withdrawSteer(messageId: String): Boolean {
        var done = false
        _steers.update { list ->
            done = false
            list.map {
                if (it.id == messageId && it.state == SteerState.Pending) { done = true; it.copy(state = SteerState.Withdrawn) } else it
            }
        }
        return done
    }

    private fun postPendingSteers() {
        val taken = mutableListOf<SteerNote>()
        _steers.update { list ->
            taken.clear()
            list.map {
                if (it.state == SteerState.Pending) { taken += it; it.copy(state = SteerState.Received) } else it
            }
        }
        taken.forEach { inbox.post(it.text) }
    }

    /** At the end: taken steers joined the result; untaken ones are cancelled with the run or kept for the next. */
    private fun settleSteers(end: TaskState) {
        _steers.update { list ->
            list.map {
                when {
                    it.state == SteerState.Received && end is TaskState.Succeeded -> it.copy(state = SteerState.Joined)
                    it.state.unconsumed && end == TaskState.Cancelled -> it.copy(state = SteerState.Cancelled)
                    it.state.unconsumed -> it.copy(state = SteerState.Next)
                    else -> it
                }
            }
        }
    }

    // ---- controls ----------------------------------------------------------------------------

    fun cancel() {
        cancelled = true
        agent?.cancel()
        job?.cancel()
    }

    fun pause() { gate?.pause() }

    fun resume() { gate?.resume() }

    val paused: Boolean get() = gate?.isManuallyPaused == true

    /** The user is on the run's page: the run holds until resumed. */
    fun userOnPage() { gate?.onUserOnPage() }

    // ---- the run -----------------------------------------------------------------------------

    /** Runs the task to its end, saves the turn and delivers the result; returns the end state. */
    suspend fun execute(scope: CoroutineScope): TaskState {
        job = scope.coroutineContext[Job]
        val records = RunStore(service)
        val record: RunHandle = records.open(goal)
        _runId.value = record.runId
        val id = RunId(record.runId)
        recovery.beginRun(key)
        service.runStore.save(StoredRun(id, conversationId, goal, channelPeer = channelPeer, triggerWindowKey = triggerWindowKey, updatedAtMs = System.currentTimeMillis()))
        val spec = RunSpec(id = id, goal = goal, threadId = conversationId, provenance = provenance, priorTurns = service.conversations.turns(conversationId)
            // Turns are kept with the chat's words; the model's recap reads the run's ("succeeded", "cancelled").
            .map { it.copy(status = when (it.status) { "done" -> "succeeded"; "stopped" -> "cancelled"; else -> it.status }) })
        val traces = (service.application as com.dradedex.agent.HanaApp).detailedTraces
        trace = if (traces.enabled) startTrace(traces, null, record) else null
        publish(TaskState.Running(0, "starting"))
        val states = deviceStates()
        // A locked phone holds only a run that works on the phone; the others go on.
        gate = TaskGate(states.locked, shellUp, allowBackgroundRun = { !phoneScreen.acquired }, moveBack = { executeTaskGate(phoneSide.element) })
        val end: TaskState = try {
            coroutineScope {
                val loop = service.newLoop(this@TaskRun, spec, record)
                agent = loop
                val watch = launch { TaskRunStateWatch(loop, this@TaskRun, takeover)(this) }
                val stage = launch { TaskRunTakeoverWatch(takeover, this@TaskRun)(this) }
                // The takeover queue moved (a run joined or left it): the run's notification is redrawn.
                val queue = launch { service.resources.takeoverQueue.changes.collect(TaskRunRefreshCollector(this@TaskRun)) }
                try {
                    runAgentLoop(loop, spec, this@TaskRun)
                } finally {
                    watch.cancel(); stage.cancel(); queue.cancel()
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            if (!cancelled) throw e
            TaskState.Cancelled
        } catch (e: Exception) {
            Log.w("HanaTask", "task failed", e)
            TaskState.Failed(e.message ?: e::class.simpleName.orEmpty())
        }
        // The end is settled even when the run was cancelled: saving and delivering must not be cut off.
        withContext(NonCancellable) { finish(end, record, id) }
        return end
    }

    private suspend fun finish(end: TaskState, record: RunHandle, id: RunId) {
        cancelTakeover(takeover)
        settleSteers(end)
        synchronized(publishLock) {
            setState(end)
            ended = true
        }
        activeAsk = null
        val (status, text) = TaskService.describe(end)
        trace?.let { runCatching { finishTrace((service.application as com.dradedex.agent.HanaApp).detailedTraces.store)(it) } }
        // Settles the phone side (the display's apps kept or closed, the display released), closes
        // the record with the run's model usage and ends the run's audio recovery.
        runCatching {
            endTask(
                this, phoneSide, Ref.ObjectRef<RunHandle?>().apply { element = record }, Ref.ObjectRef(), watcher,
                Ref.ObjectRef(), resources, Ref.ObjectRef<AfterTaskMarks?>().apply { element = phoneScreen.afterTask },
                runUsage, Ref.ObjectRef(),
            )
        }.onFailure { Log.w("HanaTask", "could not settle the run's phone side", it); record.close() }
        side.cancel()
        webStacks.forEach { runCatching { it.close() }.onFailure { e -> Log.w("HanaTask", "could not close the run's pages", e) } }
        env.agentAppShown.value = false
        env.webScreenOpen.value = false
        val store = service.conversations
        // What the run's memory tools saved becomes the turn's learning notes, published for the chat at once.
        val notes = dispatcherRef.element?.ctx?.getSavedChanges().orEmpty().map { c ->
            val (kind, memoryId) = when (c) {
                is Change.Added -> (if (c.item.status == MemoryStatus.pending) NoteKind.pending else NoteKind.added) to c.item.id
                is Change.Updated -> NoteKind.updated to c.item.id
                is Change.Forgot -> NoteKind.forgot to c.before.id
            }
            MemoryNote(kind, memoryId, c.undoToken, memoryId.takeIf { kind == NoteKind.pending })
        }
        if (notes.isNotEmpty()) (service.application as com.dradedex.agent.HanaApp).memory.publish(RunNotes(conversationId, id.value, notes))
        runCatching {
            store.append(
                conversationId,
                Turn(
                    userText = goal,
                    outcome = text,
                    status = status,
                    runId = id.value,
                    memoryNotes = notes,
                    unconfirmed = (end as? TaskState.Succeeded)?.unconfirmed.orEmpty(),
                    result = (end as? TaskState.Succeeded)?.answer,
                    steers = steers.value.filter { it.state == SteerState.Joined }.map { it.text },
                ),
            )
        }.onFailure { Log.w("HanaTask", "could not save the turn", it) }
        if (end == TaskState.Cancelled) said?.let { saveStopSummary(store, this, id.value, it) }
        service.finishRun(this, end, id, text)
    }

    /** How the run went, read from its end; null when it has nothing to judge. */
    suspend fun settleOutcome(end: TaskState, store: ConversationStore): JudgedOutcome? = when (end) {
        is TaskState.Succeeded -> JudgedOutcome(if (end.doubtful || end.unconfirmed.isNotEmpty()) RunOutcome.Partial else RunOutcome.Done)
        is TaskState.Failed -> JudgedOutcome(RunOutcome.NotPossible, end.reason)
        else -> null
    }?.also { judged -> _runId.value?.let { RunStore(service).append(it, judged.event(System.currentTimeMillis())) } }

    /** Keeps what the run showed: its task memory, and a run not done as asked is noted for the memory's next idle pass. */
    suspend fun learnAfter(end: TaskState, outcome: RunOutcome?, store: ConversationStore) {
        val runId = _runId.value ?: return
        val memory = (service.application as com.dradedex.agent.HanaApp).memory
        val events = RunStore(service).events(runId)
        // A cleanly done run is kept as the route a repeat of its goal is replayed from.
        val speed = com.dradedex.agent.settings.FeatureFlags.get(service).speedFlags()
        if (outcome != null && com.dradedex.agent.core.agent.LearnGate.shouldSaveRoute(speed.replay || speed.fastPath, end, outcome, runId, goal))
            (service.application as com.dradedex.agent.HanaApp).run {
                routes.record(goal, events)?.let { semanticRouteCache.putRouteGraph(it.asGraph(), it.packages.firstOrNull()) }
            }
        com.dradedex.agent.core.memory.TaskMemoryRecorder(memory.taskMemoryStore()).recordTaskDone(
            goal, TaskService.describe(end).second, events, conversationId,
            success = end is TaskState.Succeeded,
        )
        if (outcome == null || outcome == RunOutcome.Done) return
        store.updateTurn(conversationId, runId) { it.copy(note = it.note ?: outcome.wire) }
    }

    /** Runs [block] while the run shows it waits for the app [label]. */
    suspend fun <T> waitingForApp(label: String, block: suspend () -> T): T {
        val before = state.value
        publish(TaskState.Held(TaskGate.userStep(label)))
        return try { block() } finally { if (!ended && state.value is TaskState.Held) publish(before) }
    }

    companion object {
        /** The hold shown while another run holds the only virtual display. */
        const val WAITING_DISPLAY = "waiting_display"

        /** How long a run waits for the shell helper when it first needs the phone. */
        private const val SHELL_WAIT_MS = 5_000L

        /** The key two runs claim an app by: the package and the user it runs as. */
        fun connectPhoneClaimKey(pkg: String, user: Int?): String = if (user == null) pkg else "$pkg@$user"
    }
}
