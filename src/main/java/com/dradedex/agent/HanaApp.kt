/*
 * Application subclass that serves as the process-wide home for the agent's services. Most
 * services are lazy properties, built on first access and wired to each other, and the overriding
 * ones satisfy the owner interfaces other components use to reach their dependencies. Eager fields
 * are set in the constructor in declaration order; lazy ones resolve on first touch, so a call
 * such as capsule.start() also builds whatever that service reads. onCreate sets theme, locale and
 * text source, starts the capsule, phone shell, recovery and WeChat runtime, then launches cleanup
 * and scheduling work on the shared supervisor scope.
 */
package com.dradedex.agent

import android.app.Application
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.dradedex.agent.about.ApkUpdater
import com.dradedex.agent.about.UpdateChecker
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.setup.RestoreWishSync
import com.dradedex.agent.cap.sandbox.RuntimePreparer
import com.dradedex.agent.cap.sandbox.SandboxDirs
import com.dradedex.agent.cap.sandbox.SandboxOwner
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.cap.sandbox.ShareExporter
import com.dradedex.agent.cap.sandbox.SkillsSync
import com.dradedex.agent.cap.web.PageKeeper
import com.dradedex.agent.cap.web.SiteRegistry
import com.dradedex.agent.cap.web.TabBudget
import com.dradedex.agent.cap.web.WebFiles
import com.dradedex.agent.cap.web.WebOwner
import com.dradedex.agent.cap.web.WebProxy
import com.dradedex.agent.cap.web.cdp.WebDevtools
import com.dradedex.agent.capsule.AppForeground
import com.dradedex.agent.capsule.CapsuleController
import com.dradedex.agent.chat.ConversationDeleter
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.chat.UserScreenFiles
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.core.cap.mcp.McpConnection
import com.dradedex.agent.core.cap.mcp.McpTrust
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.cap.web.KeptPageClose
import com.dradedex.agent.core.guard.TaintGuard
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.net.NetProxy
import com.dradedex.agent.core.route.SemanticRouteCache
import com.dradedex.agent.core.run.Outbox
import com.dradedex.agent.core.run.RunStore
import com.dradedex.agent.core.usage.UsageLedger
import com.dradedex.agent.core.workspace.SandboxTree
import com.dradedex.agent.device.AndroidDeviceAccess
import com.dradedex.agent.edge.DeviceThermalMonitor
import com.dradedex.agent.edge.MnnPocketEngine
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.i18n.ResourceTexts
import com.dradedex.agent.i18n.UiText
import com.dradedex.agent.mcp.HttpMcpEndpoint
import com.dradedex.agent.mcp.McpHttpServerConfig
import com.dradedex.agent.mcp.McpRuntime
import com.dradedex.agent.memory.AppLearningActions
import com.dradedex.agent.memory.MemoryRuntime
import com.dradedex.agent.memory.SleepConsolidationScheduler
import com.dradedex.agent.record.DetailedTraces
import com.dradedex.agent.replay.FileRouteStore
import com.dradedex.agent.settings.AppAccessStore
import com.dradedex.agent.settings.ApprovalControl
import com.dradedex.agent.settings.ApprovalStore
import com.dradedex.agent.settings.ChatGptSignInService
import com.dradedex.agent.settings.ChatGptSignIns
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.KeystoreKeyCipher
import com.dradedex.agent.settings.McpSettings
import com.dradedex.agent.settings.McpUsbSettings
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.RelaySettings
import com.dradedex.agent.task.FileChildRunStore
import com.dradedex.agent.task.FileOutboxStore
import com.dradedex.agent.task.FileRunStateStore
import com.dradedex.agent.task.LocalChannel
import com.dradedex.agent.task.RemoteTaskHub
import com.dradedex.agent.task.ResourceScheduler
import com.dradedex.agent.task.RunRecovery
import com.dradedex.agent.task.TaskCenterState
import com.dradedex.agent.task.TaskEnvironment
import com.dradedex.agent.task.TaskRecovery
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.task.TriggerRuntime
import com.dradedex.agent.ui.ChatViewModel
import com.dradedex.agent.ui.components.GrokBotTheme
import com.dradedex.agent.voice.SpeechSettings
import com.dradedex.agent.voice.VoiceInput
import com.dradedex.agent.wechat.WechatRuntime
import com.dradedex.agent.wechat.WechatStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Implements eight owner interfaces. Android creates one Application instance per process, so each
 * lazy property below is one shared instance for the whole process.
 */
class HanaApp : Application(), WebOwner, SandboxOwner, TaskEnvironment.Owner, PhoneServices.Owner,
    MemoryRuntime.Owner, ProviderStore.Owner, FileRouteStore.Owner, TaskRecovery.Owner {

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings. Nothing
     * here cancels this scope, so work launched on it lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * webDevtools, taskRecovery and the MCP UI-tree lambda all read phone, so using any of them
     * builds PhoneServices.
     */
    override val phone: PhoneServices by lazy { PhoneServices(this) }
    override val webDevtools: WebDevtools by lazy {
        // Reaches phone.hub, so creating webDevtools first builds phone.
        WebDevtools(hook = webDevtoolsHook(phone.hub))
    }
    /**
     * Eager, because pageKeeper, tabBudget and capsule all read their budget and takeover queue
     * from this one scheduler.
     */
    val resources = ResourceScheduler()
    /**
     * toList returns a snapshot. Callers can iterate it while registrations change the backing
     * copy-on-write list.
     */
    fun getExternalMcpConnections(): List<McpConnection> = externalMcpRegistry.toList()

    /**
     * Replaces by serverId. Registering the same serverId twice leaves one entry, the newer
     * connection, at the end of the list. Trust defaults to Restricted unless the caller passes a
     * level.
     */
    fun registerHttpMcpEndpoint(config: McpHttpServerConfig, trust: McpTrust = McpTrust.Restricted): McpConnection {
        val endpoint = HttpMcpEndpoint(config)
        val connection = McpConnection(endpoint, trust = trust)
        externalMcpRegistry.removeAll { it.endpoint.serverId == config.serverId }
        externalMcpRegistry += connection
        return connection
    }
    val detailedTraces: DetailedTraces by lazy { DetailedTraces(this) }
    val remoteTasks: RemoteTaskHub by lazy { RemoteTaskHub(this) }
    val wechat: WechatRuntime by lazy {
        WechatRuntime(
            context = this,
            store = WechatStore(
                File(filesDir, "wechat"),
                KeystoreKeyCipher("hana-wechat-account"),
            ),
        )
    }
    /**
     * McpSettings, McpUsbSettings and RelaySettings all keep their files in the same settings
     * directory, and each uses its own keystore alias.
     */
    val mcp: McpRuntime by lazy {
        val settingsDir = File(filesDir, "settings")
        McpRuntime(
            context = this,
            settings = McpSettings(settingsDir, KeystoreKeyCipher("hana-mcp-token")),
            usb = McpUsbSettings(
                settingsDir,
                nonce = {
                    Settings.Global.getString(
                        contentResolver,
                        Settings.Global.BOOT_COUNT,
                    ) ?: "null"
                },
                scriptFile = { getExternalFilesDir(null)?.let { File(it, "mcp-usb.json") } },
            ),
            tasks = remoteTasks,
            uiTree = AndroidDeviceAccess(this) { phone.hub.shell.value },
            relay = RelaySettings(settingsDir, KeystoreKeyCipher("hana-remote-relay")),
        )
    }
    /** Durable child-run edges. */
    val childRuns: FileChildRunStore by lazy {
        FileChildRunStore(File(filesDir, "children-v3.json"))
    }
    override val webSites: SiteRegistry by lazy { SiteRegistry(File(filesDir, "web")) }
    override val sandboxTree: SandboxTree = SandboxTree()
    override val tasks: TaskEnvironment = TaskEnvironment()
    override val sandboxState: SandboxState by lazy { SandboxState(this) }
    /**
     * Shares resources.tabBudget, the same object the tabBudget override returns.
     */
    override val pageKeeper: PageKeeper by lazy {
        PageKeeper(this, resources.tabBudget).also {
            // The close callback is set right after construction. Only pages that carry a runId
            // reach the handler, and it runs on Dispatchers.IO, off the caller's thread.
            it.onClosed = { page, reason ->
                page.runId?.let { runId ->
                    scope.launch(Dispatchers.IO) { pageClosedHandler(this@HanaApp, page, runId, reason) }
                }
            }
        }
    }
    override val memory: MemoryRuntime by lazy { MemoryRuntime(this) }
    /**
     * Building providers passes this ledger in, so the first access to providers also creates it.
     */
    val usage: UsageLedger by lazy { UsageLedger(File(filesDir, "usage-v1.json")) }
    override val providers: ProviderStore by lazy {
        // The version text here matches the one given to UpdateChecker.
        ProviderStore.create(this, usage, "Hana/0.2.0")
    }
    val speech: SpeechSettings by lazy { SpeechSettings.get(this) }
    /**
     * Building voice also builds speech and providers.
     */
    val voice: VoiceInput by lazy {
        VoiceInput(this, speech, providers)
    }
    /**
     * Shares the app scope. Failures are logged as warnings under the HanaChatGpt tag.
     */
    val chatGptSignIn: ChatGptSignIns by lazy {
        ChatGptSignIns(
            scope = scope,
            requestBackgroundSignIn = { ChatGptSignInService.start(this) },
            logFailure = { message, error -> Log.w("HanaChatGpt", message, error) },
        )
    }
    override val routes: FileRouteStore by lazy { FileRouteStore.create(this) }
    val semanticRouteCache: SemanticRouteCache by lazy {
        SemanticRouteCache(File(filesDir, "semantic-route-cache.json"))
    }
    val thermalMonitor: DeviceThermalMonitor by lazy { DeviceThermalMonitor(this) }
    val taintGuard: TaintGuard by lazy { TaintGuard() }
    /**
     * This eager initializer runs in the constructor, so the registry exists before any call to
     * the methods above, even though it is declared later.
     */
    private val externalMcpRegistry = CopyOnWriteArrayList<McpConnection>()
    private val _voiceAmplitude = MutableStateFlow(0f)
    val voiceAmplitude: StateFlow<Float> = _voiceAmplitude.asStateFlow()

    /**
     * Clamps the level into 0..1: an input of 1.4 stores 1.0, and -0.2 stores 0.0. The same level
     * goes to the flow and to the capsule, so the first call builds capsule if nothing else has.
     */
    fun updateVoiceAmplitude(amplitude: Float) {
        val level = amplitude.coerceIn(0f, 1f)
        _voiceAmplitude.value = level
        capsule.updateAudioAmplitude(level)
    }
    /**
     * Uses the phone's shared shell, so it builds phone.
     */
    override val taskRecovery: TaskRecovery by lazy { TaskRecovery(this, phone.sharedShell) }
    val runStore: RunStore by lazy { FileRunStateStore(File(filesDir, "runs-v3.json")) }
    val outbox: Outbox by lazy { Outbox(FileOutboxStore(File(filesDir, "outbox-v3.json"))) }
    /**
     * Building runRecovery also builds runStore, outbox and conversations. wechat is reached only
     * when a channel other than "local" is looked up.
     */
    val runRecovery: RunRecovery by lazy {
        // Created once per runRecovery, so every "local" lookup returns this same channel. Any
        // other id is resolved by wechat.channelFor.
        val local = LocalChannel(localRunner(this))
        RunRecovery(
            store = runStore,
            outbox = outbox,
            channelFor = { if (it == "local") local else wechat.channelFor(it) },
            runs = RunRecoveryOutcomes(this),
            replies = conversations,
            scope = scope,
        )
    }
    val conversations: ConversationStore by lazy { ConversationStore(this) }
    /**
     * Before a conversation is deleted, every task run whose conversationId matches is cancelled
     * by its key. Each trigger whose threadId equals the conversation id is collected and then
     * removed through disarm.
     */
    val conversationDeleter: ConversationDeleter by lazy {
        ConversationDeleter(
            conversations = conversations,
            targets = taskState.activeConversations,
            cancelTask = { id ->
                taskState.runs.value.filter { it.conversationId == id }
                    .forEach { TaskService.cancel(this, it.key) }
            },
            triggerIds = { id ->
                TriggerRuntime.list(this).filter {
                    it.threadId == id
                }.map { it.id }
            },
            disarm = { TriggerRuntime.remove(this, it) },
            afterDelete = conversationDeleteHandler(this),
        )
    }
    val userScreens: UserScreenFiles by lazy { UserScreenFiles(this) }
    /**
     * approvalControl wraps this same store, so both share one approvals.json.
     */
    val approvals: ApprovalStore by lazy { ApprovalStore(File(filesDir, "approvals.json")) }
    val appAccess: AppAccessStore by lazy { AppAccessStore(File(filesDir, "app-access.json")) }
    val approvalControl: ApprovalControl by lazy { ApprovalControl(approvals) }
    /**
     * Eager, because conversationDeleter, capsule and chat all read its flows.
     */
    val taskState: TaskCenterState = TaskCenterState()
    /**
     * Eager, so it exists when onCreate registers it as the lifecycle callback.
     */
    val foreground: AppForeground = AppForeground()
    val updates: UpdateChecker by lazy {
        // The update check is given every ABI the device reports, in the device's preference
        // order.
        UpdateChecker(File(filesDir, "update-v1.json"), "0.2.0", abis = Build.SUPPORTED_ABIS.toList())
    }
    /**
     * Built on first access, which capsule.start() in onCreate or updateVoiceAmplitude can
     * trigger.
     */
    val capsule: CapsuleController by lazy {
        CapsuleController(this, taskState, foreground, resources.takeoverQueue)
    }
    /**
     * The view model gets its own Main.immediate scope, apart from the app scope. Flows turned
     * into StateFlows here use the app scope with Eagerly sharing. taskPreview starts as
     * agentAppShown or webScreenOpen until previewOpen emits.
     */
    val chat: ChatViewModel by lazy {
        // sandbox is true for any status except Unsupported, seeded from the current value. models
        // lists the Light then Main model with nulls dropped, and distinct keeps one entry when
        // both roles give the same model. capRuntime reads the feature flag on each call.
        ChatViewModel(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            runs = taskState.state,
            takeoverStage = taskState.takeoverStage,
            takeovers = ChatTaskActions(this),
            conversations = conversations,
            busy = taskState.busy,
            appName = { ConfirmationNotifier.appLabel(this, it) },
            taskPreview = tasks.previewOpen.stateIn(
                scope,
                SharingStarted.Eagerly,
                tasks.agentAppShown.value || tasks.webScreenOpen.value,
            ),
            endedRun = taskState.endedRunId,
            runIdFor = { taskState.run(it)?.runId?.value },
            endedRuns = taskState.endedRunIds,
            capRuntime = { FeatureFlags.get(this@HanaApp).speedFlags().parallelTasks },
            visibleTask = taskState.shownTask,
            activeTasks = taskState.activeConversations,
            activeGoal = { taskState.run(it)?.goal },
            runState = { taskState.run(it)?.state },
            notes = memory.notes,
            learning = AppLearningActions(this, memory),
            learnedItems = memory.items(),
            sandbox = SandboxState.get(this).status
                .map { it !is SandboxStatus.Unsupported }
                .stateIn(scope, SharingStarted.Eagerly, SandboxState.get(this).status.value !is SandboxStatus.Unsupported),
            shared = taskState.sharedFiles,
            steers = taskState.activities,
            queuedSteers = taskState.steers,
            derivingQueue = taskState.summarizing,
            delete = chatDeleteRef(conversationDeleter),
            rename = chatRenameRef(conversationDeleter),
            webView = pageKeeper.page,
            onWebClose = { pageKeeper.close(KeptPageClose.User) },
            models = {
                listOfNotNull(
                    providers.modelFor(ModelRole.Light),
                    providers.modelFor(ModelRole.Main),
                ).distinct()
            },
            send = chatSendHandler(this),
            stopConversation = chatStopHandler(this),
        )
    }

    /**
     * A getter, not a stored field, so it always returns resources.tabBudget.
     */
    override val tabBudget: TabBudget get() = resources.tabBudget

    override fun onCreate() {
        super.onCreate()
        val context = this
        // Theme and locale come before the text source and service startup, so anything built
        // later already sees them.
        GrokBotTheme.init(context)
        AppLanguage.applyDefaultLocale(context)
        // Texts come through a lambda that asks AppLanguage for resources, not through one
        // Resources object captured here.
        UiText.source = ResourceTexts { AppLanguage.resources(context) }
        // Application.onCreate runs before any activity is created, so foreground sees every
        // activity lifecycle.
        registerActivityLifecycleCallbacks(foreground)
        // Load the saved network proxy settings and install SOCKS authentication.
        NetProxyStore.get(context)
        NetProxy.shared.installSocksAuth()
        // Route the agent WebView through the configured proxy.
        scope.launch(Dispatchers.IO) { runCatching { WebProxy.apply(this@HanaApp) } }
        // First touch of capsule, which builds it from taskState, foreground and the takeover
        // queue.
        capsule.start()
        phone.shellManager.start()
        phone.recovery.start()
        // Gets the capsule-mode change stream, the busy flag, the recovery consent and the
        // accessibility state, then starts right away.
        RestoreWishSync(
            phone.hub,
            FeatureFlags.get(context).capsuleModeChanges(),
            taskState.busy,
            phone.recoverySettings.consent,
            phone.recovery.accessibility,
        ).start()
        // Task recovery is launched on the scope and does not block onCreate.
        scope.launch { taskRecovery.recover() }
        // Recover runs interrupted by a process restart.
        val interrupted = runRecovery.recover()
        // runRecovery.recover() runs on the main thread during onCreate, not in a coroutine. Only
        // the number of interrupted runs is logged.
        if (interrupted.isNotEmpty()) Log.w("HanaTask", "${interrupted.size} runs interrupted by process restart")
        // Runs after run recovery has finished its synchronous part.
        wechat.ensureRunning()
        // Re-arm saved trigger timers.
        scope.launch(Dispatchers.IO) { runCatching { TriggerRuntime.rearm(this@HanaApp) } }
        scope.launch(Dispatchers.IO) {
            // The only startup job here that logs its failure. The other runCatching blocks drop
            // errors silently.
            runCatching { mcp.writeUsbScript() }.onFailure { Log.w("HanaMcp", "cannot write USB script", it) }
        }
        // This job and the stale web-file cleanup run on the scope's Default dispatcher, not IO.
        scope.launch { runCatching { ShareExporter(this@HanaApp).cleanPending() } }
        scope.launch { runCatching { WebFiles.clearStale(this@HanaApp, SandboxDirs(this@HanaApp).tmp) } }
        scope.launch(Dispatchers.IO) { runCatching { ApkUpdater(this@HanaApp).dropInstalled() } }
        // Called synchronously, before the coroutine below starts waiting on sandbox status.
        RuntimePreparer.ensure(context)
        // Sync skills into the sandbox once it is ready; failures are ignored.
        scope.launch {
            SandboxState.get(this@HanaApp).status
                .first { onCreateReadyCheck(it) }
            val opened = SandboxState.get(this@HanaApp)
            runCatching {
                // isReady reads the status again at each call, so the sync sees the sandbox leave
                // Ready while it runs.
                SkillsSync.sync(
                    SandboxDirs(this@HanaApp),
                    isReady = { opened.status.value is SandboxStatus.Ready },
                )
            }
        }
        // Launched on Default, apart from the synchronous steps above.
        scope.launch(Dispatchers.Default) { startDefaultWork() }

        // Start the on-device inference engine when the Edge pocket flag is on.
        if (FeatureFlags.get(this).edgePocketEnabled()) {
            // Runs synchronously in onCreate, and only when the flag is on at startup.
            MnnPocketEngine.init(this)
        }

        // Schedule on-device memory consolidation.
        scope.launch(Dispatchers.IO) {
            runCatching {
                // Any failure in scheduling is dropped by runCatching.
                SleepConsolidationScheduler.schedule(this@HanaApp)
            }
        }
    }

}
