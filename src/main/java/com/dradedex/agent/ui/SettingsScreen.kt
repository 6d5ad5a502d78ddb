/*
 * Builds the settings area as one composable state machine that keeps the current page in saved
 * state, draws either the home page or a single subpage, and routes the system back gesture
 * between them. SettingsScreen gathers app-wide state (provider configs and roles, feature flags,
 * the WeChat, task, sandbox, computer-access and usage runtimes, the stored network proxy) and
 * passes plain values and callbacks down. SettingsContent lays out the home page from those
 * values, using the private tile and hero composables below it. Flag toggles write through
 * FeatureFlags and then update mirrored Compose state. Problems and proxy edits open dialogs drawn
 * on top of whichever page is showing.
 */
package com.dradedex.agent.ui

import android.app.ActivityManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.cap.web.WebProxy
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.record.DetailedTraces
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.replay.FileRouteStore
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.ProviderConnection
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.task.ParallelCapability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.wechat.WechatConnectionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaType
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.StateCard
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.core.agent.SpeedFlags
import com.dradedex.agent.core.cap.phone.OperatingPace

/**
 * The settings hub: a home page of tiles, each opening a subpage.
 *
 * [onCancel] is handed to the home page.
 */
@Composable
fun SettingsScreen(
    store: ProviderStore,
    status: SystemStatus,
    androidRelease: String,
    onFix: (Fix) -> Unit,
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
    onCancel: (() -> Unit)? = null,
    /** Null when the caller has no web sites state; the web sites page then shows nothing. */
    state: WebSitesState? = null,
    developerMode: Boolean = false,
    onDeveloperToggle: (Boolean) -> Unit = {},
    buildTag: String? = null,
    onVersionTap: () -> Unit = {},
) {
    // Every fix chosen from a problem, from the explanation dialog or from the notifications page
    // goes through commitFix with onOpenModels and onFix, not to onFix directly; the phone page's
    // repair and unpair callbacks are the ones that call onFix directly.
    fun fix(f: Fix) = commitFix(f, onOpenModels, onFix)

    val appContext = LocalContext.current

    val configs by store.configs.collectAsState()
    val roles by store.roles.collectAsState()
    // Keyed on both collected flows, so the vision config is looked up again whenever the configs
    // or the role assignments emit, and not on other recompositions.
    val visionConfig = remember(configs, roles) { store.configFor(ModelRole.Vision) }
    // rememberSaveable keeps the open subpage across configuration changes and saved-state
    // restoration, so a rotation does not drop the user back on Home.
    var page by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    // A problem with a direct fix goes straight to it; any other gets an
    // explanation dialog.
    var problem by remember { mutableStateOf<Problem?>(null) }
    // For example, a problem for which StatusCopy.directFix returns a Fix runs that fix at once,
    // and one for which it returns null is stored in problem, which opens the AlertDialog at the
    // bottom of this function.
    val openProblem = { p: Problem ->
        val direct = StatusCopy.directFix(p)
        if (direct != null) fix(direct) else problem = p
    }
    // WechatRuntime lives on the app; its state is observed here.
    val wechat = remember { (appContext.applicationContext as HanaApp).wechat }
    val wechatState by wechat.state.collectAsState()
    // The mirrored states below read their flag once, when this composable first enters
    // composition; a flag changed elsewhere while the screen stays composed is not picked up until
    // the screen leaves composition and returns.
    val flags = remember { FeatureFlags.get(appContext) }
    // Flag values mirrored into UI state; every toggle writes both.
    val parallelMaxState = remember { mutableIntStateOf(flags.parallelMax()) }
    val runInBackgroundState = remember { mutableStateOf(flags.runInBackground()) }
    val keepScreenOnState = remember { mutableStateOf(flags.keepScreenOn()) }
    val muteTargetState = remember { mutableStateOf(flags.muteTarget()) }
    val pipTouchEnabledState = remember { mutableStateOf(flags.pipTouchEnabled()) }
    val operatingPaceState = remember { mutableStateOf(flags.operatingPace()) }
    val selfConfigState = remember { mutableStateOf(flags.selfConfig()) }
    val capsuleModeState = remember { mutableStateOf(flags.capsuleMode()) }
    // Read once; the language page's callback writes through AppLanguage.set and does not update
    // this remembered value.
    val language = remember { AppLanguage.current(appContext) }
    // Observed, so the parallel setting follows the task state's limit.
    val taskState = (appContext.applicationContext as HanaApp).taskState
    val parallelLimit = taskState.parallelLimit.collectAsState()
    val speedFlagsState = remember { mutableStateOf(flags.speedFlags()) }
    // Saved route count, loaded off the main thread.
    val routeStore = remember { FileRouteStore.shared(appContext) }
    val routeCount = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the count loads once per entry into composition; until it arrives
    // routeCount stays null, which the routes page and the home page receive as an unknown count.
    LaunchedEffect(Unit) { routeCount.value = withContext(Dispatchers.IO) { countRoutes(routeStore) } }
    // The sandbox — observed live so the home tile's status line stays current.
    val sandboxState = remember { SandboxState.get(appContext) }
    val sandboxInfo by sandboxState.status.collectAsState()
    // The network proxy, loaded off the main thread while unknown, and the
    // browser's proxy mode.
    val netProxyStore = remember { NetProxyStore.get(appContext) }
    val netProxy = remember { mutableStateOf<String?>(null) }
    val browserProxy = remember { mutableStateOf<WebProxy.Mode?>(null) }
    val proxyEditing = remember { mutableStateOf(false) }
    val proxyRefused = remember { mutableStateOf<String?>(null) }
    // Keyed on the proxy value, so a save that changes it also re-reads the browser's proxy mode.
    // The store is loaded only while the value is still null; load() answers "" for no proxy.
    LaunchedEffect(netProxy.value) {
        if (netProxy.value == null) netProxy.value = withContext(Dispatchers.IO) { netProxyStore.load() }
        browserProxy.value = withContext(Dispatchers.IO) { WebProxy.systemMode() }
    }
    // Computer Access — read straight out of the runtime's state flows.
    val mcp = remember { (appContext.applicationContext as HanaApp).mcp }
    val mcpWifi by mcp.settings.enabled.collectAsState()
    val mcpUsb by mcp.usb.enabled.collectAsState()
    // True when either the Wi-Fi or the USB transport is enabled; it is always a Boolean here,
    // never null.
    val computerAccessOn = mcpWifi || mcpUsb
    // This week's usage, recomputed off the main thread whenever the ledger's
    // version changes.
    val usageLedger = remember { (appContext.applicationContext as HanaApp).usage }
    val usageVersion by usageLedger.version.collectAsState()
    var usageWeekTokens by remember { mutableStateOf<Long?>(null) }
    // Keyed on the ledger version, so a new entry restarts the effect and recomputes the weekly
    // total; usageWeekTokens stays null until the first computation finishes.
    LaunchedEffect(usageVersion) {
        usageWeekTokens = withContext(Dispatchers.Default) { usageLedger.weekTotal().tokens }
    }
    // Offered only while parallel tasks are enabled.
    val parallelSetting = if (!speedFlagsState.value.parallelTasks) {
        null
    } else {
        ParallelSetting(
            parallelMaxState.intValue,
            ParallelCapability.detect(
                status.sdkInt,
                appContext.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true,
                parallelMaxState.intValue,
                parallelLimit.value.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
            ),
        )
    }
    // Developer pages fall back to Home on builds without detailed traces.
    val supportedBuild = DetailedTraces.supportedBuild
    // Where the notifications page returns to.
    var notificationsReturn by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    // Back navigation is hierarchical for nested pages: RunStats returns to Developer, SelfCheck
    // to Recovery, Notifications to whichever page opened it, and every other subpage returns to
    // Home.
    val goBack = {
        page = when (page) {
            SettingsPage.RunStats -> SettingsPage.Developer
            SettingsPage.SelfCheck -> SettingsPage.Recovery
            SettingsPage.Notifications -> notificationsReturn
            else -> SettingsPage.Home
        }
    }
    // Registered only off Home, so a back press on Home falls through to the enclosing handler,
    // which is where onBack takes over.
    if (page != SettingsPage.Home) {
        BackHandler { goBack() }
    }
    // Only the page drawn falls back; page itself keeps its Developer or RunStats value, so the
    // BackHandler above stays active and a back press still runs goBack.
    val effectivePage = if (!supportedBuild &&
        (page == SettingsPage.Developer || page == SettingsPage.RunStats)
    ) {
        SettingsPage.Home
    } else {
        page
    }
    when (effectivePage) {
        SettingsPage.RunStats -> {
            // The RunStore is remembered inside this branch, so it is created again each time the
            // RunStats page is entered.
            val metrics = remember { RunStore(appContext).metrics }
            RunStatsScreen(metrics, onBack = { page = SettingsPage.Developer })
        }
        SettingsPage.SelfCheck -> SelfCheckScreen(status, onBack = { page = SettingsPage.Recovery })
        // goBack sends this page back to notificationsReturn, which the opener set to Home or
        // PhoneOps.
        SettingsPage.Notifications -> NotificationsScreen(
            status,
            onFix = ::fix,
            onBack = goBack,
        )
        SettingsPage.AppAccess -> {
            AppAccessScreen(onBack = { page = SettingsPage.Home })
        }
        SettingsPage.Wechat -> WechatSettingsScreen(wechat, onBack = { page = SettingsPage.Home })
        SettingsPage.Usage -> UsageScreen(usageLedger, store.providers, onBack = { page = SettingsPage.Home })
        // Opening notifications from here first sets the return page to PhoneOps, so back from
        // notifications lands on this page rather than on Home.
        SettingsPage.PhoneOps -> PhoneOpsScreen(
            status,
            androidRelease,
            openProblem,
            onOpenNotifications = { notificationsReturn = SettingsPage.PhoneOps; page = SettingsPage.Notifications },
            onRepair = { onFix(Fix.RepairPhoneHelper) },
            onUnpair = { onFix(Fix.UnpairPhoneHelper) },
            onBack = { page = SettingsPage.Home },
        )
        // Each toggle callback writes the flag first and only then the mirrored state, so the
        // recomposition it triggers shows the stored value; a callback that skipped the state
        // write would leave the switch showing the old position.
        SettingsPage.DuringWork -> DuringWorkScreen(
            keepScreenOn = keepScreenOnState.value,
            onKeepScreenOn = { on ->
                flags.setKeepScreenOn(on)
                keepScreenOnState.value = on
            },
            muteTarget = muteTargetState.value,
            onMuteTarget = { on ->
                flags.setMuteTarget(on)
                muteTargetState.value = on
            },
            parallel = parallelSetting,
            onParallelMax = { next ->
                flags.setParallelMax(next)
                parallelMaxState.intValue = next
            },
            onBack = { page = SettingsPage.Home },
            operatingPace = operatingPaceState.value,
            onOperatingPace = {
                flags.setOperatingPace(it)
                operatingPaceState.value = it
            },
            selfConfig = selfConfigState.value,
            onSelfConfig = { on ->
                flags.setSelfConfig(on)
                selfConfigState.value = on
            },
            runInBackground = runInBackgroundState.value,
            onRunInBackground = { on ->
                flags.setRunInBackground(on)
                runInBackgroundState.value = on
            },
            pipTouchEnabled = pipTouchEnabledState.value,
            onPipTouchEnabled = { on ->
                flags.setPipTouchEnabled(on)
                pipTouchEnabledState.value = on
            },
        )
        SettingsPage.Language -> LanguageScreen(
            language = language,
            onLanguage = { AppLanguage.set(appContext, it) },
            onBack = { page = SettingsPage.Home },
        )
        SettingsPage.Capsule -> CapsuleScreen(
            mode = capsuleModeState.value,
            onMode = {
                flags.setCapsuleMode(it)
                capsuleModeState.value = it
            },
            onBack = { page = SettingsPage.Home },
        )
        // With no web sites state, let yields null and nothing is drawn, but page is still
        // WebSites, so the BackHandler remains and back returns to Home.
        SettingsPage.WebSites -> state?.let { WebSitesScreen(it, onBack = { page = SettingsPage.Home }) }
        SettingsPage.Sandbox -> SandboxScreen(onBack = { page = SettingsPage.Home })
        // After refreshRouteCount finishes, the count then held in routeCount, when known, is
        // passed to flashLoaded; a null count shows no flash.
        SettingsPage.Routes -> RoutesScreen(
            count = routeCount.value,
            onClear = {
                scope.launch {
                    refreshRouteCount(routeStore, routeCount)
                    routeCount.value?.let { n ->
                        com.dradedex.agent.replay.WebSitesActions.flashLoaded(n)
                    }
                }
            },
            onBack = { page = SettingsPage.Home },
        )
        SettingsPage.Recovery -> RecoveryScreen(
            onBack = { page = SettingsPage.Home },
            onOpenSelfCheck = { page = SettingsPage.SelfCheck },
        )
        SettingsPage.ComputerAccess -> McpScreen(mcp, onBack = { page = SettingsPage.Home })
        // Only reachable on builds where supportedBuild is true, since effectivePage falls back to
        // Home otherwise.
        SettingsPage.Developer -> {
            DeveloperOptionsScreen(
                speed = speedFlagsState.value,
                onSpeed = {
                    flags.setSpeed(it)
                    speedFlagsState.value = it
                },
                onBack = { page = SettingsPage.Home },
                autonomous = developerMode,
                onAutonomous = onDeveloperToggle,
                grounding = visionConfig?.let { GroundingSetting(it.model, it.capabilities.groundingVerified) },
                onGrounding = { on ->
                    scope.launch {
                        // The override is written off the main thread and not mirrored into local
                        // state; the grounding value shown changes only when visionConfig is
                        // recomputed, which happens when configs or roles emit.
                        withContext(Dispatchers.IO) { store.setGroundingOverride(ModelRole.Vision, on) }
                    }
                },
                onOpenRunStats = { page = SettingsPage.RunStats },
            )
        }
        SettingsPage.Home -> {
            // The main role's provider, by display name.
            val visionProviderName = roles.main
                ?.let { id -> configs.firstOrNull { it.id == id } }
                ?.let { ProviderConnection.displayName(it) }
            // Three states: null while the store is still loading, so the proxy row gets null; an
            // empty string for no proxy, shown as the not-set text with no note; any other value,
            // shown as-is with a note built from it and the browser's proxy mode. For example, an
            // empty proxy gives proxy set to the not-set text and proxyNote set to null.
            val proxy = netProxy.value
            // wechatBound calls wechat.store.account() on each recomposition of Home; the count of
            // web sites is null when there is no web sites state, which together with a null
            // onCancel hides the privacy group.
            SettingsContent(
                status = status,
                androidRelease = androidRelease,
                versionName = "0.2.0",
                updateVersion = buildTag,
                onOpenAbout = onVersionTap,
                mainModel = visionProviderName,
                onBack = onBack,
                onProblem = openProblem,
                onOpenModels = onOpenModels,
                proxy = proxy?.ifEmpty { stringResource(R.string.settings_not_set) },
                proxyNote = proxy?.ifEmpty { null }?.let { NetProxyCopy.subtitle(it, browserProxy.value) },
                onOpenProxy = { proxyEditing.value = true },
                usageTokens = usageWeekTokens,
                onOpenUsage = { page = SettingsPage.Usage },
                wechatState = wechatState,
                wechatBound = wechat.store.account() != null,
                onOpenWechat = { page = SettingsPage.Wechat },
                onOpenPhoneOps = { page = SettingsPage.PhoneOps },
                onOpenAppAccess = { page = SettingsPage.AppAccess },
                onOpenDuringWork = { page = SettingsPage.DuringWork },
                capsuleMode = capsuleModeState.value,
                onOpenCapsule = { page = SettingsPage.Capsule },
                onOpenNotifications = { notificationsReturn = SettingsPage.Home; page = SettingsPage.Notifications },
                language = language,
                onOpenLanguage = { page = SettingsPage.Language },
                onOpenMemory = onCancel,
                webSitesCount = state?.sites?.size,
                onOpenWebSites = { page = SettingsPage.WebSites },
                sandbox = sandboxInfo,
                onOpenSandbox = { page = SettingsPage.Sandbox },
                routes = routeCount.value,
                onOpenRoutes = { page = SettingsPage.Routes },
                onOpenRecovery = { page = SettingsPage.Recovery },
                computerAccess = computerAccessOn,
                onOpenComputerAccess = { page = SettingsPage.ComputerAccess },
                showDeveloper = supportedBuild,
                onOpenDeveloper = { page = SettingsPage.Developer },
            )
        }
    }
    // The proxy is edited in a dialog over the current page.
    if (proxyEditing.value) {
        // The dialog starts from the stored proxy, or an empty field while it is still loading.
        // Dismissing it also clears any refusal message, so reopening it starts without an error.
        NetProxyDialog(
            value = netProxy.value.orEmpty(),
            onDismiss = { proxyEditing.value = false; proxyRefused.value = null },
            onSave = { given ->
                scope.launch {
                    // A value the store refuses keeps the dialog open with the store's message.
                    runCatching { commitProxy(given, netProxyStore, netProxy, proxyEditing) }
                        .onSuccess { proxyRefused.value = null; com.dradedex.agent.replay.WebSitesActions.flashSaved() }
                        .onFailure { proxyRefused.value = it.message }
                }
            },
            error = proxyRefused.value,
        )
    }
    // The dialog's buttons depend on the explanation: with both an action label and a fix, the
    // confirm button clears the problem before running the fix; with no fix there is only an OK
    // button; with a fix but no action label there is an OK confirm and also a Cancel, neither of
    // which runs the fix.
    problem?.let { p ->
        val explanation = StatusCopy.explain(p, androidRelease)
        AlertDialog(
            onDismissRequest = { problem = null },
            title = { Text(explanation.title) },
            text = { Text(explanation.body) },
            confirmButton = {
                val action = explanation.action
                val target = explanation.fix
                if (action != null && target != null) {
                    TextButton(onClick = { problem = null; fix(target) }) { Text(action) }
                } else {
                    TextButton(onClick = { problem = null }) { Text("OK") }
                }
            },
            dismissButton = if (explanation.fix != null) {
                { TextButton(onClick = { problem = null }) { Text("Cancel") } }
            } else {
                null
            },
        )
    }
}

/**
 * Lays out the settings home page from plain values and callbacks: a status banner from
 * Prerequisites.check, a hero row for the model and phone operations, a row of WeChat and usage
 * tiles, then grouped cards for agent preferences, system settings, privacy, advanced entries and
 * the about card. Every callback has a no-op default except onBack, onProblem and onOpenModels,
 * and each nullable value hides or blanks its entry when null, so the page renders with only the
 * required arguments. It holds no state of its own; every tap is passed out to the caller.
 */
@Composable
fun SettingsContent(
    status: SystemStatus,
    androidRelease: String,
    mainModel: String?,
    onBack: () -> Unit,
    onProblem: (Problem) -> Unit,
    onOpenModels: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    usageTokens: Long? = null,
    onOpenUsage: () -> Unit = {},
    wechatState: WechatConnectionState = WechatConnectionState.NeedsBinding,
    /** 是否已完成绑定（区别于还没扫码）。 */
    wechatBound: Boolean = false,
    onOpenWechat: () -> Unit = {},
    onOpenPhoneOps: () -> Unit = {},
    /** 「应用访问」入口。 */
    onOpenAppAccess: () -> Unit = {},
    /** 「执行中」入口。 */
    onOpenDuringWork: () -> Unit = {},
    /** 当前灵动岛形态。 */
    capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
    onOpenCapsule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    /** 当前界面语言档。 */
    language: AppLanguage = AppLanguage.System,
    onOpenLanguage: () -> Unit = {},
    /** “哈娜的记忆”入口；与 webSitesCount 同为 null 时不出现隐私分组。 */
    onOpenMemory: (() -> Unit)? = null,
    webSitesCount: Int? = null,
    onOpenWebSites: () -> Unit = {},
    /** 工具执行沙盒当前状态；null 或 Unsupported 时不显示该项。 */
    sandbox: SandboxStatus? = null,
    onOpenSandbox: () -> Unit = {},
    routes: Int? = null,
    onOpenRoutes: () -> Unit = {},
    onOpenRecovery: () -> Unit = {},
    computerAccess: Boolean? = null,
    onOpenComputerAccess: () -> Unit = {},
    /** 是否显示开发者入口。 */
    showDeveloper: Boolean = false,
    onOpenDeveloper: () -> Unit = {},
    versionName: String = "",
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
) {
    // The model requirement is judged only by whether a main model name was given; the other
    // prerequisites come from status.
    val check = Prerequisites.check(status, mainModel != null)
    val colors = HanaTheme.colors
    PageScaffold(stringResource(R.string.settings_title), onBack) {
        StatusSummary(check, onProblem)

        SettingsBentoHero(mainModel, status, onOpenModels, onOpenPhoneOps)

        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The connected styling and subtitle need both a Connected state and a bound account;
            // a Connected state without a bound account, or a bound account while disconnected,
            // gets the plain fill, the ink tint and the unconnected subtitle.
            BentoSettingTile(
                icon = HanaIcons.chats,
                title = stringResource(R.string.wechat_title),
                subtitle = if (wechatState == WechatConnectionState.Connected && wechatBound) "已连接 · 微信发任务" else "微信发任务",
                modifier = Modifier.weight(1f),
                background = if (wechatState == WechatConnectionState.Connected && wechatBound) colors.okSoft else colors.fill,
                iconTint = if (wechatState == WechatConnectionState.Connected && wechatBound) colors.ok else colors.ink,
                trailing = { WechatEntryStatus(wechatState, wechatBound) },
                onClick = onOpenWechat,
            )
            // The subtitle falls back to the same fixed text in two cases: no token count yet, or
            // a count for which UsageCopy.settingsValue returns null.
            BentoSettingTile(
                icon = HanaIcons.chart,
                title = UsageCopy.TITLE,
                subtitle = usageTokens?.let { UsageCopy.settingsValue(it) ?: "查看明细" } ?: "查看明细",
                modifier = Modifier.weight(1f),
                background = colors.accentSoft,
                iconTint = colors.accent,
                trailing = { UsageTileTrailing(colors) },
                onClick = onOpenUsage,
            )
        }

        // ── 智能体偏好 ──
        GroupLabel("智能体偏好")
        GroupCard {
            SettingsDuringWorkCard(onOpenDuringWork, onOpenCapsule, onOpenAppAccess, capsuleMode)
        }

        // ── 系统与通用 ──
        GroupLabel("系统与通用")
        GroupCard {
            SettingsNetworkGroup(
                proxy, onOpenLanguage, status, onOpenNotifications, proxyNote, onOpenProxy, language,
            )
        }

        // The privacy group appears when either entry exists; from SettingsScreen onOpenMemory is
        // onCancel and webSitesCount is the size of the web sites list, so it shows whenever
        // either of those is non-null.
        if (onOpenMemory != null || webSitesCount != null) {
            GroupLabel(stringResource(R.string.settings_privacy))
            GroupCard {
                SettingsMemoryGroup(onOpenMemory, webSitesCount, onOpenWebSites)
            }
        }

        // ── 高级：各入口依条件显隐，全空时整组不显示 ──
        val visibleSandbox = if (sandbox is SandboxStatus.Unsupported) null else sandbox
        // 仅 Android 12（API 31）及以上显示。
        val showRoutes = status.sdkInt >= 31
        // Unsupported sandboxes were mapped to null just above, so they do not count. From
        // SettingsScreen computerAccess is always a Boolean, so the group always shows there; the
        // null checks decide only when computerAccess is left at its null default. The API 31
        // check is passed on as recoveryRow.
        val showSettingsAdvancedGroup = visibleSandbox != null ||
            routes != null ||
            showRoutes ||
            computerAccess != null ||
            showDeveloper
        if (showSettingsAdvancedGroup) {
            GroupLabel(stringResource(R.string.settings_advanced))
            GroupCard {
                SettingsSystemGroup(
                    sandboxRow = visibleSandbox,
                    onOpenSandbox = onOpenSandbox,
                    routes = routes,
                    recoveryRow = showRoutes,
                    onOpenRecovery = onOpenRecovery,
                    computerAccess = computerAccess,
                    showDeveloper = showDeveloper,
                    onOpenDeveloper = onOpenDeveloper,
                    onOpenRoutes = onOpenRoutes,
                    onOpenComputerAccess = onOpenComputerAccess,
                )
            }
        }

        // Unlike the groups above, the about card is always drawn, with no label and no visibility
        // condition.
        GroupCard {
            SettingsAboutCard(onOpenAbout, updateVersion, versionName)
        }
    }
}

/**
 * Draws the top row of the home page as two equal-width tiles: the main model, which shows the
 * not-set text when model is null and opens the models screen, and phone operations, whose
 * subtitle says only ready or not ready while its pill also tells an unsupported Android version
 * apart. Readiness needs API 31 or higher, a running built-in shell and the accessibility service
 * turned on; for example, a device on API 30 gets the needs-attention subtitle but the neutral
 * unsupported pill.
 */
@Composable
private fun SettingsBentoHero(
    model: String?,
    status: SystemStatus,
    onModel: () -> Unit,
    onPhone: () -> Unit,
) {
    val tokens = HanaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BentoSettingTile(
            icon = HanaIcons.spark,
            title = stringResource(R.string.settings_model),
            subtitle = model ?: stringResource(R.string.settings_not_set),
            modifier = Modifier.weight(1f),
            onClick = onModel,
            trailing = {
                Icon(HanaIcons.chevron, null, modifier = Modifier.size(14.dp), tint = tokens.ink3)
            },
        )
        // Phone operations need API 31+, a running built-in shell and the accessibility service.
        val ready = status.sdkInt >= 31 &&
            status.builtinShell == BuiltinShellStatus.Running &&
            status.accessibility == AccessibilityState.On
        BentoSettingTile(
            icon = HanaIcons.phone,
            title = stringResource(R.string.settings_phone_ops),
            subtitle = if (ready) stringResource(R.string.pill_available) else stringResource(R.string.pill_needs_attention),
            modifier = Modifier.weight(1f),
            onClick = onPhone,
            trailing = {
                when {
                    // The SDK check comes first, so a device below API 31 always shows the
                    // unsupported pill whatever the shell and accessibility states are.
                    status.sdkInt < 31 -> StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
                    ready -> StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
                    else -> StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
                }
            },
        )
    }
}

/**
 * Draws a single-line label-and-value row at the theme's minimum touch height, with the value
 * pushed to the trailing edge by a weighted spacer. The row is clickable only when onClick is
 * given, and the value then takes the accent color instead of the muted ink3, which marks it as an
 * action.
 */
@Composable
fun SysRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    val tokens = HanaTheme.colors
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .background(tokens.card)
        .height(HanaTheme.touch.min)
        .padding(horizontal = 12.dp)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = HanaTheme.typography.bodyDefault,
            color = tokens.ink,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            style = HanaTheme.typography.label,
            color = if (onClick != null) tokens.accent else tokens.ink3,
            maxLines = 1,
        )
    }
}

// Draws one tappable settings card with an icon, a title, a subtitle and an optional trailing slot.
@Composable
private fun BentoSettingTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    background: Color = HanaTheme.colors.fill,
    iconTint: Color = HanaTheme.colors.ink,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = HanaTheme.colors
    val tileShape = RoundedCornerShape(14.dp)
    // The clip is applied before clickable so the press ripple is clipped to the 14dp rounded
    // shape instead of spreading over the square bounds; clickable comes before padding so the
    // whole tile, padding included, is the touch target.
    Column(
        modifier = modifier
            .cardSurface(colors, tileShape)
            .clip(tileShape)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The background and iconTint parameters only tint this 28dp badge behind the icon;
            // the tile itself always uses the card surface.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(background, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = iconTint,
                )
            }
            // With no trailing content, SpaceBetween has one child and the icon badge sits alone
            // at the start.
            trailing?.invoke()
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Title and subtitle are each cut to one line with an ellipsis, so long model names or
            // status text keep every tile the same height.
            Text(
                text = title,
                style = HanaType.bodyStrong.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                color = colors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                style = HanaType.caption.copy(fontSize = 12.5.sp),
                color = colors.ink2,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws the same three-way pill as the phone tile's trailing slot in SettingsBentoHero:
 * unsupported below API 31, available when the built-in shell is running and accessibility is on,
 * otherwise needs attention.
 */
@Composable
private fun PhoneOpsPill(status: SystemStatus) {
  when {
    status.sdkInt < 31 -> StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
    status.builtinShell == BuiltinShellStatus.Running && status.accessibility == AccessibilityState.On ->
      StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
    else -> StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
  }
}

/**
 * Maps a sandbox status to its display text; any status other than Ready, Installing or Broken
 * falls to the not-prepared text. It is not composable, so it uses tr rather than stringResource
 * and can be called outside composition.
 */
internal fun sandboxValue(s: SandboxStatus): String = when (s) {
  is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
  is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
  is SandboxStatus.Broken -> tr(R.string.pill_needs_attention)
  else -> tr(R.string.sandbox_not_prepared)
}

/**
 * Shows one banner for the whole prerequisite check: the first problem other than FocusMayLeak in
 * check.problems, shown red when it is also listed among the blockers and amber otherwise, with a
 * button that passes that problem to onProblem. When no such problem exists, for example when the
 * only problem is FocusMayLeak, the all-ready card shows instead. Both branches carry the same
 * test tag, so a test finds the banner in either state.
 */
@Composable
private fun StatusSummary(check: Prerequisites.Check, onProblem: (Problem) -> Unit) {
  // The focus leak is left out of the summary banner.
  val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
  if (problem == null) {
    StateCard(
      icon = HanaIcons.check,
      title = stringResource(R.string.all_ready),
      detail = stringResource(R.string.settings_all_ready_detail),
      tone = TileTone.Ok,
      modifier = Modifier.testTag("settings-status"),
    )
  } else {
    val copy = StatusCopy.banner(problem)
    val tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn
    StateCard(
      icon = HanaIcons.exclaim,
      title = copy.title,
      detail = copy.detail,
      tone = tone,
      modifier = Modifier.testTag("settings-status"),
      action = {
        HanaButton(copy.link, { onProblem(problem) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
      },
    )
  }
}
