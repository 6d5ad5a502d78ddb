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

/** Shape shared by the feature tiles. */
private val BentoShape = RoundedCornerShape(16.dp)

/**
 * One Bento tile — icon corner, title, one line of state.
 */
@Composable
private fun BentoSettingTile(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainer,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    /** An optional trailing affordance — a tiny badge that jumps straight to a sub-action. */
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The whole tile is one click target. A trailing badge supplies its own click for a
    // sub-action.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = BentoShape,
        color = containerColor,
        contentColor = contentColor,
    ) {
        Row(
            modifier = Modifier.padding(20.dp).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Takes all width left after the trailing badge, which keeps the badge at the end of
            // the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Top-aligned with the icon column because the row uses Alignment.Top.
            if (trailing != null) trailing()
        }
    }
}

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
    // Wraps commitFix so every fix path goes through the same onOpenModels and onFix callbacks.
    fun fix(f: Fix) = commitFix(f, onOpenModels, onFix)

    val appContext = LocalContext.current

    val configs by store.configs.collectAsState()
    val roles by store.roles.collectAsState()
    // Recomputed whenever the configs or roles flow emits, since configFor reads the store rather
    // than these snapshots.
    val visionConfig = remember(configs, roles) { store.configFor(ModelRole.Vision) }
    var page by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    // A problem with a direct fix goes straight to it; any other gets an
    // explanation dialog.
    var problem by remember { mutableStateOf<Problem?>(null) }
    // A problem is routed either to its direct fix or to the explanation dialog below, never both.
    val openProblem = { p: Problem ->
        val direct = StatusCopy.directFix(p)
        if (direct != null) fix(direct) else problem = p
    }
    // WechatRuntime lives on the app; its state is observed here.
    val wechat = remember { (appContext.applicationContext as HanaApp).wechat }
    val wechatState by wechat.state.collectAsState()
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
    val language = remember { AppLanguage.current(appContext) }
    // Observed, so the parallel setting follows the task state's limit.
    val taskState = (appContext.applicationContext as HanaApp).taskState
    val parallelLimit = taskState.parallelLimit.collectAsState()
    val speedFlagsState = remember { mutableStateOf(flags.speedFlags()) }
    // Saved route count, loaded off the main thread.
    val routeStore = remember { FileRouteStore.shared(appContext) }
    val routeCount = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once while this screen stays composed. Null means "not loaded yet" and is passed as-is
    // to the Home and Routes pages.
    LaunchedEffect(Unit) { routeCount.value = withContext(Dispatchers.IO) { routeStore.rules().size } }
    // The sandbox — observed live so the home tile's status line stays current.
    val sandboxState = remember { SandboxState.get(appContext) }
    val sandboxInfo by sandboxState.status.collectAsState()
    // The network proxy, loaded off the main thread while unknown, and the
    // browser's proxy mode.
    val netProxyStore = remember { NetProxyStore.get(appContext) }
    val netProxy = remember { mutableStateOf<String?>(null) }
    val browserProxy = remember { mutableStateOf<WebProxy.Mode?>(null) }
    val proxyEditing = remember { mutableStateOf(false) }
    // Keyed on the proxy value, so a save that changes it also re-reads the browser's proxy mode.
    // The store is loaded only while the value is still null. If load() returns null the key does
    // not change, so this does not loop.
    LaunchedEffect(netProxy.value) {
        if (netProxy.value == null) netProxy.value = withContext(Dispatchers.IO) { netProxyStore.load() }
        browserProxy.value = withContext(Dispatchers.IO) { WebProxy.systemMode() }
    }
    // Computer Access — read straight out of the runtime's state flows.
    val mcp = remember { (appContext.applicationContext as HanaApp).mcp }
    val mcpWifi by mcp.settings.enabled.collectAsState()
    val mcpUsb by mcp.usb.enabled.collectAsState()
    // On when either the Wi-Fi or the USB transport is enabled.
    val computerAccessOn = mcpWifi || mcpUsb
    // This week's usage, recomputed off the main thread whenever the ledger's
    // version changes.
    val usageLedger = remember { (appContext.applicationContext as HanaApp).usage }
    val usageVersion by usageLedger.version.collectAsState()
    var usageWeekTokens by remember { mutableStateOf<Long?>(null) }
    // Null until the first total is computed. After that it is recomputed on the Default
    // dispatcher each time the ledger's version changes.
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
                appContext.getSystemService(ActivityManager::class.java).isLowRamDevice,
                parallelMaxState.intValue,
                parallelLimit.value.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
            ),
        )
    }
    // Developer pages fall back to Home on builds without detailed traces.
    val supportedBuild = DetailedTraces.supportedBuild
    // Where the notifications page returns to.
    var notificationsReturn by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    // Nested pages step back to their parent: RunStats to Developer, SelfCheck to Recovery, and
    // Notifications to whichever page opened it. Every other page returns to Home.
    val goBack = {
        page = when (page) {
            SettingsPage.RunStats -> SettingsPage.Developer
            SettingsPage.SelfCheck -> SettingsPage.Recovery
            SettingsPage.Notifications -> notificationsReturn
            else -> SettingsPage.Home
        }
    }
    // Registered only away from Home, so a back press on Home goes to outer handlers instead of
    // being swallowed here.
    if (page != SettingsPage.Home) {
        BackHandler { goBack() }
    }
    // Only the rendering falls back to Home on builds without detailed traces. The saved page
    // keeps Developer or RunStats, and the back handler stays registered because page is not Home.
    val effectivePage = if (!supportedBuild &&
        (page == SettingsPage.Developer || page == SettingsPage.RunStats)
    ) {
        SettingsPage.Home
    } else {
        page
    }
    when (effectivePage) {
        SettingsPage.RunStats -> {
            // Created only while the RunStats page is in composition, and again each time it is
            // reopened.
            val metrics = remember { RunStore(appContext).metrics }
            RunStatsScreen(metrics, onBack = { page = SettingsPage.Developer })
        }
        SettingsPage.SelfCheck -> SelfCheckScreen(status, onBack = { page = SettingsPage.Recovery })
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
        // Opening Notifications from here records PhoneOps as the return page, so back lands here
        // rather than on Home.
        SettingsPage.PhoneOps -> PhoneOpsScreen(
            status,
            androidRelease,
            openProblem,
            onOpenNotifications = { notificationsReturn = SettingsPage.PhoneOps; page = SettingsPage.Notifications },
            onRepair = { onFix(Fix.RepairPhoneHelper) },
            onUnpair = { onFix(Fix.UnpairPhoneHelper) },
            onBack = { page = SettingsPage.Home },
        )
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
            current = language,
            onPick = { AppLanguage.set(appContext, it) },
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
        // With no state the page renders nothing, but back still returns Home.
        SettingsPage.WebSites -> state?.let { WebSitesScreen(it, onBack = { page = SettingsPage.Home }) }
        SettingsPage.Sandbox -> SandboxScreen(onBack = { page = SettingsPage.Home })
        SettingsPage.Routes -> RoutesScreen(
            count = routeCount.value,
            onTouched = {
                scope.launch {
                    withContext(Dispatchers.IO) { routeStore.load() }
                    routeStore.rules().size.let { n ->
                        routeCount.value = n
                        com.dradedex.agent.replay.WebSitesActions.flashLoaded(n)
                    }
                }
            },
            onBack = { page = SettingsPage.Home },
        )
        SettingsPage.Recovery -> RecoveryScreen(
            onBack = { page = SettingsPage.Home },
            onSelfCheck = { page = SettingsPage.SelfCheck },
        )
        SettingsPage.ComputerAccess -> McpScreen(mcp, onBack = { page = SettingsPage.Home })
        SettingsPage.Developer -> {
            DeveloperOptionsScreen(
                flags = speedFlagsState.value,
                onFlags = {
                    flags.setSpeed(it)
                    speedFlagsState.value = it
                },
                onBack = { page = SettingsPage.Home },
                developerMode = developerMode,
                onDeveloperToggle = onDeveloperToggle,
                grounding = visionConfig?.let { GroundingSetting(it.model, it.capabilities.groundingVerified) },
                onGrounding = { on ->
                    scope.launch {
                        // Written on the IO dispatcher. The grounding value shown on the page
                        // comes from visionConfig, so it changes only when the store's flows emit.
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
            val proxy = netProxy.value
            SettingsContent(
                status = status,
                androidRelease = androidRelease,
                appVersion = "0.2.0",
                buildTag = buildTag,
                onVersionTap = onVersionTap,
                visionProviderName = visionProviderName,
                onBack = onBack,
                onProblem = openProblem,
                onOpenModels = onOpenModels,
                netProxy = proxy,
                netProxySubtitle = proxy?.let { NetProxyCopy.subtitle(it, browserProxy.value) },
                onOpenNetProxy = { proxyEditing.value = true },
                usageWeekTokens = usageWeekTokens,
                onOpenUsage = { page = SettingsPage.Usage },
                wechatState = wechatState,
                wechatSignedIn = wechat.store.account() != null,
                onOpenWechat = { page = SettingsPage.Wechat },
                onOpenPhoneOps = { page = SettingsPage.PhoneOps },
                onOpenAppAccess = { page = SettingsPage.AppAccess },
                onOpenDuringWork = { page = SettingsPage.DuringWork },
                capsuleMode = capsuleModeState.value,
                onOpenCapsule = { page = SettingsPage.Capsule },
                onOpenNotifications = { notificationsReturn = SettingsPage.Home; page = SettingsPage.Notifications },
                language = language,
                onOpenLanguage = { page = SettingsPage.Language },
                onCancel = onCancel,
                savedSites = state?.sites?.size,
                onOpenWebSites = { page = SettingsPage.WebSites },
                sandbox = sandboxInfo,
                onOpenSandbox = { page = SettingsPage.Sandbox },
                routeCount = routeCount.value,
                onOpenRoutes = { page = SettingsPage.Routes },
                onOpenRecovery = { page = SettingsPage.Recovery },
                computerAccessOn = computerAccessOn,
                onOpenComputerAccess = { page = SettingsPage.ComputerAccess },
                devAccess = supportedBuild,
                onOpenDeveloper = { page = SettingsPage.Developer },
            )
        }
    }
    // The proxy is edited in a dialog over the current page.
    if (proxyEditing.value) {
        NetProxyDialog(
            value = netProxy.value.orEmpty(),
            onDismiss = { proxyEditing.value = false },
            onSave = { given ->
                proxyEditing.value = false
                scope.launch {
                    val saved = withContext(Dispatchers.IO) { netProxyStore.save(given) }
                    netProxy.value = saved
                    com.dradedex.agent.replay.WebSitesActions.flashSaved()
                }
            },
        )
    }
    // The confirm button offers the fix only when the explanation has both an action label and a
    // fix; otherwise it just dismisses. Cancel appears whenever a fix exists. Every button clears
    // the problem first, which closes the dialog.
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
