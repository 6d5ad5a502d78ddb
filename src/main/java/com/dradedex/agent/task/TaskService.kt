package com.dradedex.agent.task

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.agent.AgentLoop
import com.dradedex.agent.core.memory.StoreBackedMemoryFlushHook
import com.dradedex.agent.settings.RunApproval
import com.dradedex.agent.core.child.ChildAgentRunner
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.memory.UserUtterances
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.replay.RouteMatcher
import com.dradedex.agent.core.replay.ShadowMacroMiner
import com.dradedex.agent.settings.SelfConfigImpl
import com.dradedex.agent.vision.ModelVision
import kotlinx.coroutines.runBlocking
import com.dradedex.agent.cap.sandbox.AndroidSandbox
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.action.ActionRecorder
import com.dradedex.agent.core.assembly.toolDispatcher
import com.dradedex.agent.core.userscreen.UserScreen
import com.dradedex.agent.core.userscreen.UserScreenSource
import com.dradedex.agent.core.model.ModelSession
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.agent.UserScreenTurns
import com.dradedex.agent.core.agent.loopShotsNote
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.DeliveryState
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunOrigin
import com.dradedex.agent.core.run.RunPhase
import com.dradedex.agent.core.run.RunProvenance
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.run.RunStore
import com.dradedex.agent.core.run.SendOutcome
import com.dradedex.agent.core.uistate.AppWait
import com.dradedex.agent.record.RunHandle
import com.dradedex.agent.settings.FeatureFlags
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.async
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.takeover.HandoverActivityCounter
import kotlinx.coroutines.launch

/**
 * The foreground service the tasks run in. Starting a task ([start], [startChannel], [startMcp])
 * goes through the service's start intent; the controls ([cancel], [answer], [takeOver] ...) act
 * on the live run at once. While a task runs the service posts its progress on the
 * `task_progress` channel, what needs the user (a question, a confirmation, a takeover) on
 * `task_attention`, and the result on `task_result_v2`; each opens the app on the task's
 * conversation (the `open_conversation` extra).
 */
class TaskService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + TaskRunExceptionHandler(kotlinx.coroutines.CoroutineExceptionHandler))

    private val app: HanaApp get() = application as HanaApp
    val taskState: TaskCenterState get() = app.taskState
    val center: TaskCenterState get() = app.taskState
    val conversations: ConversationStore get() = app.conversations
    val runStore: RunStore get() = app.runStore
    val resources: ResourceScheduler get() = app.resources

    override fun onBind(intent: Intent?): IBinder? = null

    /** Keeps the CPU (and, with keep-screen-on, the screen) awake while any run works. */
    private val wakeLock by lazy {
        SharedWakeLock(CombinedTaskWakeLock(CpuWakeLock(this), if (FeatureFlags.get(this).keepScreenOn()) ScreenWakeLock(this) else null))
    }

    override fun onCreate() {
        super.onCreate()
        live = this
        ensureChannels(this)
        scope.launch { app.pageKeeper.page.collect(KeptPageCollector<Unit>(Ref.BooleanRef(), this@TaskService)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching { startForeground(FOREGROUND_ID, progressNotification(null)) }
            .onFailure { Log.w(TAG, "task service could not enter the foreground", it) }
        val goal = intent?.getStringExtra(EXTRA_GOAL)
        val conversation = intent?.getStringExtra(EXTRA_CONVERSATION)
        if (intent?.action == ACTION_START && goal != null && conversation != null) {
            launch(intent, goal, conversation)
        }
        // The stop button of a run's notification.
        if (intent?.action == ACTION_STOP_RUN) intent.getStringExtra(EXTRA_RUN)?.let { center.byKey(it)?.cancel() }
        stopWhenIdle()
        return START_NOT_STICKY
    }

    private fun launch(intent: Intent, goal: String, conversation: String) {
        val messageId = intent.getStringExtra(EXTRA_MESSAGE)
        // A message to a conversation whose run still works steers that run.
        center.run(conversation)?.takeIf { isActive(it.state.value) }?.let { running ->
            running.steer(messageId ?: UUID.randomUUID().toString(), goal)
            return
        }
        val origin = intent.getStringExtra(EXTRA_ORIGIN)
        val provenance = when (origin) {
            ORIGIN_MCP -> RunProvenance(RunOrigin.Mcp, if (intent.getBooleanExtra(EXTRA_UNATTENDED, false)) Attendance.Unattended else Attendance.Reachable)
            else -> RunProvenance()
        }
        val peer = intent.getStringExtra(EXTRA_PEER_CHANNEL)?.let {
            ChannelPeer(it, intent.getStringExtra(EXTRA_PEER_ID).orEmpty(), conversation)
        }
        val parallel = center.runs.value.any { isActive(it.state.value) }
        if (parallel && center.runs.value.count { isActive(it.state.value) } >= limit().max) {
            Log.w(TAG, "parallel limit reached; task not started")
            notifyText(nextResultId(), RESULT_CHANNEL, goal, getString(R.string.task_not_done), conversation)
            return
        }
        val run = TaskRun(
            service = this,
            key = intent.getStringExtra(EXTRA_KEY) ?: UUID.randomUUID().toString(),
            goal = goal,
            conversationId = conversation,
            provenance = provenance,
            parallel = parallel,
            triggerWindowKey = intent.getStringExtra(EXTRA_TRIGGER_WINDOW),
            mcpExternalId = intent.getStringExtra(EXTRA_MCP_ID),
            channelPeer = peer,
            messageId = messageId,
        )
        center.add(run)
        refreshNotifications(run)
        val lease = wakeLock.lease()
        scope.launch {
            lease.acquire()
            try { run.execute(this) } finally { lease.release() }
        }
    }

    private fun stopWhenIdle() {
        scope.launch {
            delay(500)
            if (center.runs.value.isEmpty()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        if (live === this) live = null
        scope.cancel()
        super.onDestroy()
    }

    /** Makes the agent loop of [run]. */
    internal fun newLoop(run: TaskRun, spec: RunSpec, record: RunHandle): AgentLoop {
        val env = run.env
        val sink = TaskRunSink(run, record)
        val flags = FeatureFlags.get(this)
        val speed = flags.speedFlags()
        val memory = run.memoryRuntime
        val vision = app.providers.configFor(ModelRole.Vision)?.let { ModelVision(env.visionModelFactory(this, ModelSession.create())) }
        val web = runBlocking { run.executeWebStack(applicationContext.resources.displayMetrics) }.also { run.webStacks += it }
        val tools = toolDispatcher(
            screen = run.phoneScreen,
            visionEnabled = vision != null,
            skills = GuideCatalog.loadBundled().withPersonal(memory.skills().all()),
            vision = vision,
            web = web,
            appPacing = { flags.operatingPace().pacing },
            inlineScreen = speed.inlineScreen,
            adaptiveVision = speed.adaptiveVision,
            deepLinks = speed.deepLinks,
            memory = memory.store(),
            profile = memory.profile(),
            utterances = UserUtterances().apply { add(spec.goal) },
            scheduleTrigger = { TriggerRuntime.schedule(this, it) },
            scheduleAdmin = TriggerRuntime.admin(this),
            childHost = ChildAgentRunner({ child -> newLoop(run, child, record) }, app.childRuns, { center.byKey(run.key) != null }),
            personalSkills = memory.skills(),
            selfConfig = SelfConfigImpl(flags).takeIf { flags.selfConfig() },
            runRecords = com.dradedex.agent.record.RunStore(this).reader(),
            taskMemories = memory.taskMemoryStore(),
            factGraph = memory.factGraph(),
            shadowMacros = ShadowMacroMiner.mineFromRoutes(app.routes.rules()),
            sandbox = AndroidSandbox(this, SandboxState.get(this)),
            workspace = { run.conversationId },
            runSpec = spec,
            conversationId = run.conversationId,
            mcpServers = app.getExternalMcpConnections(),
            // The screens the user shared into this conversation, for view_user_screen.
            userScreens = object : UserScreenSource {
                override suspend fun screen(id: String): UserScreen? = app.userScreens.screen(run.conversationId, id)
                override suspend fun image(id: String): ByteArray? = app.userScreens.image(run.conversationId, id)
            },
        )
        run.dispatcherRef.element = tools
        // The run's actions are recorded with their targets, for the route a done run is kept as.
        tools.captureTargets = speed.replay || speed.fastPath
        run.side.launch { run.executeWebPreview(tools, web) }
        val autonomous = app.approvals.autonomous.value
        val approval = RunApproval(autonomous)
        return AgentLoop(
            tools = tools,
            model = env.modelFactory(this, ModelSession.create()),
            sink = sink,
            executorOf = { gate, guards ->
                ActionExecutor(
                    tools, guards, approval.gate(), gate, ActionRecorder(sink, System::currentTimeMillis),
                    approvals = approval, provenance = spec.provenance, selfPackage = packageName, autonomous = autonomous,
                    taintGuard = app.taintGuard, taintSessionId = run.key,
                )
            },
            flags = speed,
            routes = RouteMatcher(app.routes, app.semanticRouteCache),
            edgePort = env.edgePortFactory(this),
            memoryFlushHook = app.memory.takeIf { it.settings().switches.value.autoRemember }
                ?.let { StoreBackedMemoryFlushHook(it.store(), it.factGraph(), run.conversationId) },
            userScreens = tools.ctx.config.userScreens?.let { UserScreenTurns(it, note = tools.loopShotsNote()) },
            autonomous = autonomous,
            trace = run.trace,
            maxSteps = spec.maxSteps ?: AgentLoop.DEFAULT_MAX_STEPS,
            installedApps = { com.dradedex.agent.cap.phone.a11y.launchableApps(packageManager, packageName) },
            // A hold goes out through the loop's state, after the states before it, so none of those can cover it.
            gate = { run.gate?.let { g -> TaskRunAgentGate(run.phoneScreen, run.dispatcherRef, run.phoneSide, g, run).invoke { held -> held?.let { run.agent?.publish(it) } } } },
        )
    }

    fun limit(): ParallelLimit {
        val flags = FeatureFlags.get(this)
        val max = if (flags.speedFlags().parallelTasks) flags.parallelMax() else 1
        val current = center.parallelLimit.value
        return if (current.reason != null) current else ParallelLimit(max)
    }

    /** Another live run holds a virtual display. */
    fun otherRunHasDisplay(run: TaskRun): Boolean =
        center.runs.value.any { it !== run && it.displayId.value >= 0 }

    /** Which run holds each app (by claim key), and which app each waiting run waits for. */
    private val claims = HashMap<String, String>()
    private val waits = HashMap<String, String>()

    /**
     * Waits until no other live run holds the app [claimKey], then claims it for [runKey] once
     * [free] says the app is free on screen; gives up after [timeoutMs]. Two runs each waiting for
     * the app the other holds would wait for ever: that is [AppWait.WouldDeadlock].
     */
    suspend fun awaitPackage(claimKey: String, runKey: String, timeoutMs: Long, free: suspend () -> Boolean): AppWait {
        val deadline = System.currentTimeMillis() + timeoutMs
        try {
            while (true) {
                val verdict = synchronized(claims) {
                    val holder = claims[claimKey]?.takeIf { k -> k != runKey && center.byKey(k)?.let { isActive(it.state.value) } == true }
                    when {
                        holder == null -> { claims[claimKey] = runKey; waits.remove(runKey); null }
                        waits[holder]?.let { claims[it] } == runKey -> AppWait.WouldDeadlock
                        else -> { waits[runKey] = claimKey; AppWait.TimedOut }
                    }
                }
                if (verdict == AppWait.WouldDeadlock) return verdict
                if (verdict == null && free()) return AppWait.Free
                if (System.currentTimeMillis() >= deadline) return AppWait.TimedOut
                delay(500)
            }
        } finally {
            synchronized(claims) { waits.remove(runKey) }
        }
    }

    /** The answer came after the run stopped waiting for it. */
    fun answerTooLate() {
        notifyText(nextResultId(), ATTENTION_CHANNEL, getString(R.string.task_stopped), getString(R.string.task_not_done), null)
    }

    /** The kept page changed; a page closed while a run used it refreshes the runs' notifications. */
    fun onKeptPage(page: KeptPage?) {
        center.runs.value.forEach { refreshNotifications(it) }
    }

    // ---- notifications -----------------------------------------------------------------------

    fun refreshNotifications(run: TaskRun) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val state = run.state.value
        val id = progressId(run)
        when {
            state.ended() -> { nm.cancel(id); nm.cancel(id + 1) }
            needsUser(state) -> {
                nm.notify(id + 1, attentionNotification(run, state))
            }
            else -> {
                nm.cancel(id + 1)
                nm.notify(id, progressNotification(run))
            }
        }
    }

    private fun progressId(run: TaskRun): Int = if (!run.parallel) FOREGROUND_ID else 100 + (run.key.hashCode() and 0x3fff) * 2

    private fun progressNotification(run: TaskRun?): Notification {
        val state = run?.state?.value
        val text = when (state) {
            is TaskState.Running -> state.narration ?: state.note
            is TaskState.Held -> state.reason.why.ifBlank { state.reason.code }
            else -> getString(R.string.task_running)
        }
        return Notification.Builder(this, PROGRESS_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(run?.goal ?: getString(R.string.task_running))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openConversation(this, run?.conversationId))
            .apply { if (run != null) addAction(action(getString(R.string.chat_stop), ACTION_STOP_RUN, run)) }
            .alertQuietly()
            .build()
    }

    private fun attentionNotification(run: TaskRun, state: TaskState): Notification {
        val text = when (state) {
            is TaskState.WaitingInput -> state.prompt
            is TaskState.WaitingConfirmation -> state.request.content
            is TaskState.WaitingTakeover -> state.message
            else -> ""
        }
        val b = Notification.Builder(this, ATTENTION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(run.goal)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openConversation(this, run.conversationId))
        if (state is TaskState.WaitingTakeover) {
            val waitKey = run.takeover.waitKey
            if (run.takeoverStage.value == com.dradedex.agent.takeover.Takeover.Stage.HandedOver) {
                b.addAction(takeoverAction(getString(R.string.action_hand_back), ACTION_HAND_BACK, waitKey, run))
                b.addAction(takeoverAction(getString(R.string.task_done), ACTION_FINISHED_MYSELF, waitKey, run))
            } else {
                b.addAction(takeoverAction(getString(R.string.action_take_over), ACTION_TAKE_OVER, waitKey, run))
                b.addAction(takeoverAction(getString(R.string.action_decline), ACTION_SKIP, waitKey, run))
            }
        }
        return b.build()
    }

    private fun takeoverAction(title: String, action: String, waitKey: Int?, run: TaskRun): Notification.Action {
        val intent = Intent(action).setClassName(packageName, TAKEOVER_ACTIVITY)
            .putExtra(EXTRA_WAIT_KEY, waitKey ?: -1)
            .putExtra(EXTRA_RUN, run.key)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(this, (action + run.key).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(null, title, pi).build()
    }

    private fun action(title: String, action: String, run: TaskRun): Notification.Action {
        val intent = Intent(this, TaskService::class.java).setAction(action).putExtra(EXTRA_RUN, run.key)
        val pi = PendingIntent.getService(this, (action + run.key).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(null, title, pi).build()
    }

    private fun notifyText(id: Int, channel: String, title: String, text: String, conversationId: String?) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.notify(
            id,
            Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openConversation(this, conversationId))
                .build(),
        )
    }

    /** Posts the result of [run] through its channel (the phone itself when it has none). */
    suspend fun notifyResult(run: TaskRun, end: TaskState, deliveryId: String): DeliveryState {
        val (status, text) = describe(end)
        val peer = run.channelPeer ?: ChannelPeer("local", "phone-owner", run.conversationId)
        val delivery = Delivery.Result(deliveryId, run.conversationId, text, success = end is TaskState.Succeeded, body = status)
        val channel = if (peer.channelId == "local") LocalChannel { p, d -> deliverOrNotify(p, d) } else app.wechat.channelFor(peer.channelId)
            ?: return DeliveryState.Pending
        return app.outbox.deliver(channel, peer, delivery).state
    }

    /** The run ended: record its row, deliver the result, settle the trigger and learn from it. */
    internal suspend fun finishRun(run: TaskRun, end: TaskState, id: RunId, text: String) {
        val deliveryId = "result:${id.value}"
        runStore.save(
            com.dradedex.agent.core.run.StoredRun(
                id, run.conversationId, run.goal, phase = RunPhase.Running, reply = text, deliveryId = deliveryId,
                channelPeer = run.channelPeer, triggerWindowKey = run.triggerWindowKey,
                runSucceeded = end is TaskState.Succeeded, updatedAtMs = System.currentTimeMillis(),
            ),
        )
        refreshNotifications(run)
        val delivered = Ref.BooleanRef()
        runCatching { recordDelivery(delivered, run, end, deliveryId, this) }
            .onFailure { Log.w(TAG, "could not deliver the result", it) }
        runStore.get(id)?.let { runStore.save(it.copy(phase = RunPhase.Ended, updatedAtMs = System.currentTimeMillis())) }
        judgeAndLearn(delivered, run, end, conversations, this)
        run.mcpExternalId?.let { app.remoteTasks.ended(it, end, run.steers.value) }
        center.remove(run)
        stopWhenIdle()
    }

    companion object {
        private const val TAG = "HanaTask"
        const val PROGRESS_CHANNEL = "task_progress"
        const val ATTENTION_CHANNEL = "task_attention"
        const val RESULT_CHANNEL = "task_result_v2"
        const val EXTRA_OPEN_CONVERSATION = "open_conversation"
        /** A non-parallel run's progress; its attention takes the next id, both clear of its result's id 2 (deliverOrNotify). */
        private const val FOREGROUND_ID = 3
        private const val MAIN_ACTIVITY = "com.dradedex.agent.ui.MainActivity"
        private const val TAKEOVER_ACTIVITY = "com.dradedex.agent.takeover.TakeoverActivity"

        const val ACTION_START = "com.dradedex.agent.task.START"
        const val ACTION_STOP_RUN = "com.dradedex.agent.task.STOP"
        const val ACTION_TAKE_OVER = "com.dradedex.agent.task.TAKE_OVER"
        const val ACTION_SKIP = "com.dradedex.agent.task.SKIP"
        const val ACTION_HAND_BACK = "com.dradedex.agent.task.HAND_BACK"
        const val ACTION_FINISHED_MYSELF = "com.dradedex.agent.task.FINISHED_MYSELF"
        const val EXTRA_WAIT_KEY = "com.dradedex.agent.task.WAIT_KEY"
        const val EXTRA_RUN = "com.dradedex.agent.task.RUN"
        const val EXTRA_GOAL = "com.dradedex.agent.task.GOAL"
        const val EXTRA_CONVERSATION = "com.dradedex.agent.task.CONVERSATION"
        const val EXTRA_MESSAGE = "com.dradedex.agent.task.MESSAGE"
        const val EXTRA_KEY = "com.dradedex.agent.task.KEY"
        const val EXTRA_ORIGIN = "com.dradedex.agent.task.ORIGIN"
        const val EXTRA_MCP_ID = "com.dradedex.agent.task.MCP_ID"
        const val EXTRA_UNATTENDED = "com.dradedex.agent.task.UNATTENDED"
        const val EXTRA_PEER_CHANNEL = "com.dradedex.agent.task.PEER_CHANNEL"
        const val EXTRA_PEER_ID = "com.dradedex.agent.task.PEER_ID"
        const val EXTRA_TRIGGER_WINDOW = "com.dradedex.agent.task.TRIGGER_WINDOW"
        private const val ORIGIN_MCP = "mcp"

        @Volatile
        private var live: TaskService? = null

        private val resultIds = AtomicInteger(1000)

        /** A fresh notification id for a result. */
        fun nextResultId(): Int = resultIds.incrementAndGet()

        private val _isPaused = MutableStateFlow(false)
        /** The followed run is paused by the user. */
        val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

        private fun center(context: Context): TaskCenterState = (context.applicationContext as HanaApp).taskState

        /** The run [key], or the followed one when [key] is null. */
        private fun runFor(context: Context, key: String?): TaskRun? {
            val c = center(context)
            if (key != null) return c.byKey(key) ?: c.runs.value.firstOrNull { it.mcpExternalId == key }
            return c.shownTask.value?.let { c.run(it) } ?: c.runs.value.lastOrNull()
        }

        fun isActive(state: TaskState): Boolean = state != TaskState.Idle && !state.ended()

        /** The stored status word and the text shown for an end (or any) state. */
        fun describe(state: TaskState): Pair<String, String> = when (state) {
            is TaskState.Succeeded -> "done" to state.answer
            is TaskState.Failed -> "failed" to state.reason
            TaskState.Cancelled -> "stopped" to "Stopped."
            is TaskState.WaitingInput -> "waiting" to state.prompt
            is TaskState.WaitingTakeover -> "waiting" to state.message
            is TaskState.WaitingConfirmation -> "waiting" to state.request.content
            is TaskState.Held -> "held" to state.reason.why.ifBlank { state.reason.code }
            is TaskState.Running -> "running" to state.note
            TaskState.Idle -> "idle" to ""
        }

        private fun startIntent(context: Context, goal: String, conversationId: String): Intent =
            Intent(context, TaskService::class.java).setAction(ACTION_START)
                .putExtra(EXTRA_GOAL, goal)
                .putExtra(EXTRA_CONVERSATION, conversationId)

        /** Starts [goal] in [conversationId]; with [messageId], the chat message that asked. */
        fun start(context: Context, goal: String, conversationId: String, messageId: String? = null) {
            context.startForegroundService(startIntent(context, goal, conversationId).putExtra(EXTRA_MESSAGE, messageId))
        }

        /** Starts the goal of the schedule window [windowKey]. */
        fun startTrigger(context: Context, goal: String, conversationId: String, windowKey: String) {
            context.startForegroundService(startIntent(context, goal, conversationId).putExtra(EXTRA_TRIGGER_WINDOW, windowKey))
        }

        /** A message from a channel peer starts a task in the peer's conversation. */
        fun startChannel(context: Context, peer: ChannelPeer, messageId: String, text: String) {
            context.startForegroundService(
                startIntent(context, text, peer.threadId).putExtra(EXTRA_MESSAGE, messageId)
                    .putExtra(EXTRA_PEER_CHANNEL, peer.channelId).putExtra(EXTRA_PEER_ID, peer.peerId),
            )
        }

        /** A remote (MCP) caller starts [goal] under its task id [id]. */
        fun startMcp(context: Context, goal: String, conversationId: String, id: String, attendance: Attendance) {
            context.startForegroundService(
                startIntent(context, goal, conversationId).putExtra(EXTRA_ORIGIN, ORIGIN_MCP).putExtra(EXTRA_MCP_ID, id)
                    .putExtra(EXTRA_UNATTENDED, attendance == Attendance.Unattended),
            )
        }

        fun cancel(context: Context, runKey: String? = null) {
            runFor(context, runKey)?.cancel()
        }

        fun cancelMcp(context: Context, id: String) {
            center(context).runs.value.firstOrNull { it.mcpExternalId == id }?.cancel()
        }

        fun resume(context: Context, runKey: String? = null) {
            runFor(context, runKey)?.resume()
            _isPaused.value = false
        }

        fun togglePause(context: Context, runKey: String) {
            val run = runFor(context, runKey) ?: return
            if (run.paused) run.resume() else run.pause()
            _isPaused.value = run.paused
        }

        fun skip(context: Context, waitKey: Int? = null, runKey: String? = null) {
            val run = runFor(context, runKey) ?: return
            run.service.scope.launch { run.takeover.skip(waitKey) }
        }

        fun skip(context: Context, taskKey: String) = skip(context, null, taskKey)

        fun takeOver(context: Context, waitKey: Int? = null, runKey: String? = null) {
            runFor(context, runKey)?.let { run ->
                val wait = run.state.value as? TaskState.WaitingTakeover
                val key = run.takeover.waitKey
                // A run on a web page shows that page to the user; the hand-back returns it (TaskRun.takeover).
                val taken = run.takeover.takeOver(waitKey)
                if (taken && wait != null && key != null) run.webStacks.firstOrNull()?.let { web ->
                    run.webHandedOver = run.service.scope.async { (web to wait.reason).takeIf { showWebHandover(web, wait.reason, wait.message, key, run) } }
                }
                // The user's inputs in the app the run last had in front are counted for the hand-back.
                if (taken) run.service.scope.launch {
                    val front = run.phoneSide.element?.screen?.target?.value?.packageName
                    val counter = HandoverActivityCounter(front ?: TaskRunAccessedPhone(run.phoneSide)().lastOrNull() ?: return@launch)
                    run.phoneWatch = counter
                    ScreenAccessibility.instance.value?.events()?.collect(HandoverWatchInputCollector(counter))
                }.also { run.phoneWatchJob = it }
                run.service.refreshNotifications(run)
            }
        }

        fun takeOver(context: Context, taskKey: String) = takeOver(context, null, taskKey)

        fun handBack(context: Context, waitKey: Int? = null, runKey: String? = null) {
            val run = runFor(context, runKey) ?: return
            run.service.scope.launch { run.takeover.handBack(waitKey) }
        }

        fun handBack(context: Context, taskKey: String) = handBack(context, null, taskKey)

        fun finishedMyself(context: Context, waitKey: Int? = null, runKey: String? = null) {
            val run = runFor(context, runKey) ?: return
            run.service.scope.launch { run.takeover.handBack(waitKey, finished = true) }
        }

        fun finishedMyself(context: Context, taskKey: String) = finishedMyself(context, null, taskKey)

        fun answer(context: Context, text: String, runKey: String? = null) {
            val run = runFor(context, runKey)
            if (run == null) { live?.answerTooLate(); return }
            run.answer(text, AnswerTooLateAction(run.service))
        }

        fun approve(context: Context, requestKey: Int, runKey: String? = null) {
            runFor(context, runKey)?.confirm(requestKey, approved = true)
        }

        fun decline(context: Context, requestKey: Int, runKey: String? = null) {
            runFor(context, runKey)?.confirm(requestKey, approved = false)
        }

        fun ensureChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannels(
                listOf(
                    NotificationChannel(PROGRESS_CHANNEL, context.getString(R.string.task_running), NotificationManager.IMPORTANCE_LOW),
                    NotificationChannel(ATTENTION_CHANNEL, context.getString(R.string.settings_task_notifs), NotificationManager.IMPORTANCE_HIGH),
                    NotificationChannel(RESULT_CHANNEL, context.getString(R.string.task_done), NotificationManager.IMPORTANCE_DEFAULT),
                ),
            )
        }

        /** Opens the app on [conversationId] (the chat screen when null). */
        fun openAppIntent(context: Context, conversationId: String?): Intent =
            Intent().setClassName(context.packageName, MAIN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .apply { if (conversationId != null) putExtra(EXTRA_OPEN_CONVERSATION, conversationId) }

        private fun openConversation(context: Context, conversationId: String?): PendingIntent =
            PendingIntent.getActivity(
                context, conversationId?.hashCode() ?: 0, openAppIntent(context, conversationId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        fun openApp(context: Context): PendingIntent = openConversation(context, null)

        private fun needsUser(state: TaskState) =
            state is TaskState.WaitingInput || state is TaskState.WaitingConfirmation || state is TaskState.WaitingTakeover

        /** Posts [delivery] as a notification under [id]; the phone cannot tell whether it was read. */
        fun notifyDelivery(context: Context, delivery: Delivery, id: Int): SendOutcome {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return SendOutcome.Failed
            if (!nm.areNotificationsEnabled()) return SendOutcome.Failed
            val channel = when (delivery) {
                is Delivery.Ask -> ATTENTION_CHANNEL
                is Delivery.Progress -> PROGRESS_CHANNEL
                else -> RESULT_CHANNEL
            }
            val title = (delivery as? Delivery.Result)?.body
                ?: context.getString(if ((delivery as? Delivery.Result)?.success == false) R.string.task_not_done else R.string.task_done)
            nm.notify(
                id,
                Notification.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(delivery.text)
                    .setStyle(Notification.BigTextStyle().bigText(delivery.text))
                    .setAutoCancel(true)
                    .setContentIntent(openConversation(context, delivery.threadId))
                    .build(),
            )
            return SendOutcome.Delivered
        }

        /** The live-update (promoted progress) form of a progress notification. */
        data class LiveUpdateSpec(
            val progress: Int,
            val indeterminate: Boolean,
            val segments: List<Segment>,
            val points: List<Point>,
            val shortCriticalText: String?,
        ) {
            data class Segment(val length: Int, val id: Int, val color: Int)
            data class Point(val position: Int, val id: Int, val color: Int)
        }

        /** Where a live update is drawn: the progress style when the platform has it, else big text. */
        interface LiveUpdateSink {
            fun applyProgressStyle(spec: LiveUpdateSpec)
            fun applyBigTextFallback(body: String)
        }
    }
}
