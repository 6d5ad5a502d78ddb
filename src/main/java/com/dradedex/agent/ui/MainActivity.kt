/*
 * Hosts the app's single activity and its Compose navigation root. MainActivity applies the app
 * language, builds the UI in onCreate and ties SystemStatusMonitor's start and stop to the
 * activity lifecycle. It turns each Fix into a system settings page or a phone-helper coroutine,
 * reads a conversation id from launching and new intents, and speaks takeover alerts aloud.
 * HanaRoot watches monitor status, model roles, task state, memory open requests and onboarding
 * progress, then chooses which screen to draw from the navigation stack's current route. It routes
 * model and phone-setup fixes to in-app pages and passes every other fix back to the activity.
 */
package com.dradedex.agent.ui

import android.Manifest
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.dradedex.agent.HanaApp
import com.dradedex.agent.about.Diagnostics
import com.dradedex.agent.about.DiagnosticsCollector
import com.dradedex.agent.about.HanaLinks
import com.dradedex.agent.about.QrImage
import com.dradedex.agent.browser.UserBrowser
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.setup.DeveloperSettings
import com.dradedex.agent.cap.phone.setup.PairingNotifier
import com.dradedex.agent.cap.web.WebHandover
import com.dradedex.agent.cap.web.WebSites
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.memory.MemoryRuntime
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.SystemStatusMonitor
import com.dradedex.agent.ui.components.KeyboardDismissArea
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.animationsOff
import com.dradedex.agent.ui.theme.appearanceDark
import com.dradedex.agent.ui.theme.systemBarsFor
import com.dradedex.agent.voice.VoiceSpeaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate. The notification-permission callback and the onStart, onResume and
     * onStop hooks all use it, and none of them runs before onCreate.
     */
    private lateinit var monitor: SystemStatusMonitor
    /**
     * Stays null until the first speakAlert call. onDestroy shuts it down and clears it, so a
     * later alert would build a fresh speaker.
     */
    private var voiceSpeaker: VoiceSpeaker? = null

    /** Conversation requested by the launching intent; cleared once [HanaRoot] has opened it. */
    private var requestedConversation: String? by mutableStateOf(null)

    // When the permission is denied and the system won't ask again, fall back to the settings page.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Registered as a property initializer so that it exists before the activity
                // starts, which the activity result API requires. A denial with no rationale is
                // taken to mean the system will not ask again, so the settings page is the only
                // way left to grant the permission.
                openNotificationSettings()
            }
            // Refreshes the status whether or not the permission was granted, so the notification
            // check updates as soon as the dialog or settings page returns.
            monitor.refresh()
        }

    /** Speaks an alert aloud, creating the speaker on first use. */
    fun speakAlert(text: String) {
        // The level callback forwards the speaker's levels to HanaApp.updateVoiceAmplitude.
        val speaker = voiceSpeaker ?: VoiceSpeaker(this) { level ->
            (application as? HanaApp)?.updateVoiceAmplitude(level)
        }.also { voiceSpeaker = it }
        speaker.speak(text)
    }

    /**
     * Resets the amplitude to 0 after stopping, so nothing keeps showing the last level from an
     * interrupted alert.
     */
    fun stopVoiceAlert() {
        voiceSpeaker?.stop()
        (application as? HanaApp)?.updateVoiceAmplitude(0f)
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app while the agent's app or a web screen is shown enters
        // picture-in-picture (9:16).
        val tasks = (application as? HanaApp)?.tasks ?: return
        if (tasks.agentAppShown.value || tasks.webScreenOpen.value) {
            // Any exception from entering picture-in-picture is swallowed, so leaving the app
            // never crashes even where picture-in-picture is unavailable.
            runCatching {
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build(),
                )
            }
        }
    }

    override fun onDestroy() {
        // Releases the speaker before super.onDestroy, and a speaker is only created again if
        // speakAlert runs.
        voiceSpeaker?.shutdown()
        voiceSpeaker = null
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        // Every resource lookup in this activity goes through the context that AppLanguage.wrap
        // returns.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the edge-to-edge setup expects.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The field is Compose state, so HanaRoot's LaunchedEffect keyed on it runs as soon as a
        // non-null id arrives.
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        monitor = SystemStatusMonitor(this, PhoneServices.of(this).shellControl)
        val store = ProviderStore.get(this)
        setContent {
            val appDark = appearanceDark()
            // Flip the status-bar icons whenever the user switches appearance, light or dark.
            LaunchedEffect(appDark) { systemBarsFor(this@MainActivity, appDark) }
            HanaTheme(appDark, animationsOff(this)) {
                KeyboardDismissArea(modifier = Modifier.fillMaxSize()) {
                    HanaRoot(
                        store = store,
                        monitor = monitor,
                        onFix = ::perform,
                        requestedConversation = requestedConversation,
                        onConversationOpened = { requestedConversation = null },
                    )
                }
            }
        }
    }

    companion object {
        /** Intent extra naming a conversation to open. */
        const val EXTRA_OPEN_CONVERSATION = "open_conversation"
        private const val TAG = "HanaMain"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later intent reads see this one rather than the launching
        // intent.
        setIntent(intent)
        // HanaRoot sets the field back to null after opening a conversation. Because of that, a
        // second intent carrying the same id, say "a", still changes the state from null to "a"
        // and opens it again.
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
    }

    override fun onStart() {
        super.onStart()
        // Pairs with monitor.stop in onStop, so status is only watched while the activity is
        // visible.
        monitor.start()
        (application as HanaApp).updates.autoCheckInBackground()
        (application as HanaApp).mcp.ensureRunning()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume, so changes the user made on a system settings page show up
        // when they come back.
        monitor.refresh()
    }

    override fun onStop() {
        monitor.stop()
        super.onStop()
    }

    /**
     * A getter, so PhoneServices.of(this) is evaluated again on each access rather than stored.
     */
    private val phone get() = PhoneServices.of(this)

    /**
     * Receives only the fixes that HanaRoot's onFixNow does not handle itself. Settings fixes
     * start an activity, and phone-helper fixes launch work in the pairing scope.
     */
    private fun perform(fix: Fix) {
        when (fix) {
            Fix.OpenAccessibility -> open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Fix.OpenAppInfo ->
                open(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ),
                )
            // Asks for the permission on Android 13+ while it's missing; otherwise opens the
            // app's notification settings.
            Fix.AllowNotifications ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else openNotificationSettings()
            Fix.OpenAttentionChannel -> openChannelSettings("task_attention")
            Fix.OpenResultChannel -> openChannelSettings("task_result_v2")
            Fix.OpenProgressChannel -> openChannelSettings("task_progress")
            // ensureChannel is called so the pairing channel exists and its id is known before its
            // settings page is opened.
            Fix.OpenPairingChannel -> openChannelSettings(
                PairingNotifier.ensureChannel(this).id,
            )
            // OpenPhoneSetup, RepairPhoneHelper and AddModel are caught by onFixNow in HanaRoot
            // and never reach here, so these branches do nothing.
            Fix.OpenPhoneSetup -> {}
            Fix.RepairPhoneHelper, Fix.AddModel -> {}
            // Both calls run in order inside one coroutine: the shared shell reconnects first,
            // then shell control retries.
            Fix.RetryPhoneHelper ->
                phone.pairing.scope.launch {
                    phone.sharedShell.reconnect()
                    phone.shellControl.retry()
                }
            Fix.UnpairPhoneHelper ->
                phone.pairing.scope.launch { phone.recovery.unpair() }
            // The DeveloperSettings pages follow openFirst's rule: use the first candidate that
            // resolves, otherwise the last one.
            Fix.OpenAboutPhone ->
                openFirst(DeveloperSettings.aboutPhone())
            Fix.OpenDeveloperOptions ->
                openFirst(DeveloperSettings.developerOptionsPage())
            Fix.OpenUsbDebugging ->
                openFirst(DeveloperSettings.usbDebuggingPage())
            Fix.OpenWirelessDebugging ->
                openFirst(DeveloperSettings.wirelessDebuggingPage())
            Fix.OpenWifi ->
                openFirst(DeveloperSettings.wifiPage())
        }
    }

    /**
     * Builds an intent for the whole app's notification page. It is the fallback for both the
     * permission denial and the per-channel pages.
     */
    private fun appNotificationSettings() =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

    private fun openNotificationSettings() = open(appNotificationSettings())

    /** Opens one notification channel's system settings, else the app's notification settings. */
    private fun openChannelSettings(channelId: String) {
        val channel = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        // Tries the channel page first and then the app page. An intent is started only if it
        // resolves and startActivity does not throw. If neither starts, the false result is
        // dropped and nothing opens.
        firstThatStarts(listOf(channel, appNotificationSettings())) { intent ->
            intent.resolveActivity(packageManager) != null &&
                try {
                    startActivity(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
        }
    }

    /**
     * Expects a non-empty list, because firstOrNull falls back to candidates.last(). When no
     * candidate resolves, the last one is still attempted and open handles its failure.
     */
    private fun openFirst(candidates: List<Intent>) =
        open(candidates.firstOrNull { it.resolveActivity(packageManager) != null } ?: candidates.last())

    /**
     * Logs and swallows the case where no activity handles the intent, so a missing settings page
     * never crashes the activity.
     */
    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No activity on this device handles the intent.
            Log.w(TAG, "no activity for ${intent.action}", e)
        }
    }
}

/**
 * The BROWSABLE category limits the choice to activities that accept links. When none exists, a
 * short toast with AboutCopy.NO_BROWSER is shown instead of throwing.
 */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, AboutCopy.NO_BROWSER, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Stops at the first candidate whose start returns true and never tries the rest. An empty list,
 * or one where every start fails, returns false.
 */
fun <T> firstThatStarts(candidates: List<T>, start: (T) -> Boolean): Boolean {
    for (candidate in candidates) if (start(candidate)) return true
    return false
}

/**
 * Draws exactly one screen, chosen by stack.current. Navigation state lives in rememberSaveable
 * values so it survives recreation, while the status, role, task, update and memory flows are
 * collected as Compose state.
 */
@Composable
private fun HanaRoot(
    store: ProviderStore,
    monitor: SystemStatusMonitor,
    onFix: (Fix) -> Unit,
    requestedConversation: String?,
    onConversationOpened: () -> Unit,
) {
    val stack = rememberNavStack()
    // True only when phone setup was entered through RepairPhoneHelper. OpenPhoneSetup and the
    // onboarding phone step both set it to false.
    var setupRepair by rememberSaveable { mutableStateOf(false) }
    // The onboarding step currently in progress. Null means onboarding is not running.
    var onboarding by rememberSaveable { mutableStateOf<OnboardingStep?>(null) }
    // Model and phone-setup fixes open in-app pages; everything else goes to the caller.
    val onFixNow: (Fix) -> Unit = { fix ->
        when (fix) {
            Fix.AddModel -> stack.push(Route.Models)
            Fix.OpenPhoneSetup, Fix.RepairPhoneHelper -> {
                setupRepair = fix == Fix.RepairPhoneHelper
                stack.push(Route.PhoneSetup)
            }
            else -> onFix(fix)
        }
    }
    // These keep the ids for the Run and Source routes. They are set by chatContent callbacks
    // before those routes are pushed.
    var runId by rememberSaveable { mutableStateOf<String?>(null) }
    var sourceRunId by rememberSaveable { mutableStateOf<String?>(null) }
    var sourceText by rememberSaveable { mutableStateOf<String?>(null) }
    val status by monitor.status.collectAsState()
    val roles by store.roles.collectAsState()
    // Combines monitor status with whether a main model role is set. The result goes to the chat
    // screen as its status.
    val check = Prerequisites.check(status, roles.main != null)
    val context = LocalContext.current
    val app = context.applicationContext as HanaApp
    val taskState by app.taskState.state.collectAsState()
    // Keyed on the whole task state, so the alert is spoken once for each new WaitingTakeover
    // value. A blank message is replaced by a fixed fallback text, and nothing is spoken when the
    // context is not a MainActivity.
    LaunchedEffect(taskState) {
        val state = taskState
        if (state is TaskState.WaitingTakeover) {
            val text = state.message.takeIf { !it.isBlank() }
                ?: "需要您的协助处理"
            (context as? MainActivity)?.speakAlert(text)
        }
    }
    val updatesState by app.updates.state.collectAsState()

    // Does nothing while the id is null. Otherwise it opens the conversation, resets the stack to
    // the start page and clears the request. That clearing rerun sees null and returns at once.
    LaunchedEffect(requestedConversation) {
        val id = requestedConversation ?: return@LaunchedEffect
        app.chat.openConversation(id)
        stack.reset()
        onConversationOpened()
    }
    val androidVersion = remember { Build.VERSION.RELEASE }
    val memoryRuntime = remember { MemoryRuntime.of(context) }
    val phoneSetupPrompt = remember { PhoneServices.of(context).setupPrompt }
    val memoryOpen by memoryRuntime.openRequest.collectAsState()
    // Any non-null open request pushes the Memory route. The Memory screen clears the request when
    // it closes.
    LaunchedEffect(memoryOpen) {
        if (memoryOpen != null) stack.push(Route.Memory)
    }
    val onboardingState = remember { OnboardingState(context) }

    // Rebuilds the inputs from current values on every call. The third flag is true only when the
    // built-in shell is not running and the SDK is 31 or higher, so a device on SDK 30 always gets
    // false.
    fun onboardingInputs() = Onboarding.Inputs(
        store.roles.value.main != null,
        onboardingState.modelSetupDone(),
        status.builtinShell != BuiltinShellStatus.Running && status.sdkInt >= 31,
        phoneSetupPrompt.guideSeen(),
    )

    // A null step ends onboarding and returns to the start page.
    fun goOnboarding(step: OnboardingStep?) {
        // Stores the step before changing routes, so the screen drawn for that route already sees
        // the matching onboarding value.
        onboarding = step
        when (step) {
            null -> stack.reset()
            OnboardingStep.Welcome -> stack.show(Route.Welcome)
            OnboardingStep.Model -> stack.show(Route.ModelSetup)
            OnboardingStep.Phone -> {
                setupRepair = false
                stack.show(Route.PhoneSetup)
            }
        }
    }

    // Runs once when HanaRoot enters composition. Because onboarding is saveable, a recreated
    // activity that is already mid-onboarding keeps its step and skips recomputing the start.
    LaunchedEffect(Unit) {
        if (onboarding == null) {
            val step = Onboarding.start(onboardingInputs())
            if (step != null) goOnboarding(step)
        }
    }
    val phoneSetupNeeded by phoneSetupPrompt.needed.collectAsState()
    // Intercepts system back only while the stack can go back. Otherwise the default back
    // behaviour applies.
    BackHandler(stack.canGoBack) { stack.back() }
    val navigate = { stack.back() }
    val tabs = rememberSaveableStateHolder()

    when (val route = stack.current) {
        Route.PhoneSetup -> PhoneSetupScreen(
            status,
            setupRepair,
            onFixNow,
            onboarding == OnboardingStep.Phone,
            {
                // Marks the guide seen before leaving. In the onboarding phone step, finishing
                // ends onboarding, and anywhere else it just pops back.
                phoneSetupPrompt.markGuideSeen()
                if (onboarding == OnboardingStep.Phone) goOnboarding(null) else stack.back()
            },
        )

        // Moves from welcome to the model step directly rather than through goOnboarding, setting
        // the step and showing ModelSetup itself.
        Route.Welcome -> WelcomeScreen {
            onboarding = OnboardingStep.Model
            stack.show(Route.ModelSetup)
        }

        Route.ModelSetup -> {
            // Read once per composition, so both callbacks act on the mode the screen was drawn
            // in.
            val inOnboarding = onboarding == OnboardingStep.Model
            ModelSetupScreen(
                store,
                inOnboarding,
                {
                    // Going back during onboarding returns to the welcome step rather than popping
                    // the stack.
                    if (inOnboarding) goOnboarding(OnboardingStep.Welcome) else stack.back()
                },
                {
                    // Marks model setup done before asking Onboarding.next, so the next inputs
                    // already report it as finished. A null result from next ends onboarding.
                    if (inOnboarding) {
                        onboardingState.markModelSetupDone()
                        goOnboarding(Onboarding.next(OnboardingStep.Model, onboardingInputs()))
                    } else stack.back()
                },
            )
        }

        // Keyed by the route name, so the chat screen's saved UI state is kept while other routes
        // are shown.
        Route.Chat -> tabs.SaveableStateProvider(route.name) {
            // Refreshes the chat each time the lifecycle reaches started while this route is
            // shown.
            LifecycleStartEffect(Unit) {
                app.chat.refresh()
                OnStopOrDisposeResult(this)
            }
            ChatWithDrawer(
                app.chat,
                check,
                HanaTheme.reduceMotion,
                { ConversationStore.shared(context).list() },
                ConversationStore.shared(context).changes,
                { ConversationStore.shared(context).title(it) },
                { stack.pushFromDrawer(Route.Plans) },
                { stack.pushFromDrawer(Route.Memory) },
                { stack.pushFromDrawer(Route.Browser) },
                { stack.pushFromDrawer(Route.Screens) },
                { stack.pushFromDrawer(Route.Settings) },
                { stack.pushFromDrawer(Route.About) },
                AboutCopy.drawerDot(updatesState),
                stack.reopenDrawer,
                DrawerReopenedRef(stack),
            ) {
                chatContent(
                    viewModel = app.chat,
                    status = check,
                    stack = stack,
                    openRun = { runId = it },
                    onFix = onFixNow,
                    context = context,
                    openSource = { messageId, legacyKey ->
                        sourceRunId = messageId
                        sourceText = legacyKey
                    },
                    phoneSetupNeeded = phoneSetupNeeded,
                    phoneStatus = status,
                    openDrawer = it,
                )
            }
        }

        Route.Settings -> {
            val registry = remember { WebSites.registry(context) }
            val entries by registry.entries.collectAsState()
            // Bundles the site entries with handlers to show a login, log out of one site, or log
            // out of every site.
            val webSites = WebSitesState(
                entries,
                { WebHandover.showLogin(context, it) },
                { WebSites.login(context).logout(it) },
                { WebSites.logoutAll(context) },
            )
            val autonomous by app.approvals.autonomous.collectAsState()
            SettingsScreen(
                store,
                status,
                androidVersion!!,
                onFixNow,
                navigate,
                { stack.push(Route.Models) },
                { stack.push(Route.Memory) },
                webSites,
                autonomous,
                app.approvalControl::setAutonomous,
                updatesState.update?.version,
                { stack.push(Route.About) },
            )
        }

        Route.Models -> ModelsScreen(store, navigate, { stack.push(Route.SpeechModel) })
        Route.SpeechModel -> SpeechModelScreen(store, navigate)
        Route.About -> {
            // Remembered so the issue link is built only once per visit to About. The same two
            // literal strings also go to AboutScreen, so they need to change together.
            val runReportIssue = remember {
                HanaLinks.issueUrl(
                    HanaLinks.Device(
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        "0.2.0",
                        "62702dd",
                    )
                )
            }
            AboutScreen(
                "0.2.0",
                "62702dd",
                true,
                runReportIssue,
                { url -> openInBrowser(context, url) },
                { QrImage.saveToPictures(context) },
                { stack.push(Route.License) },
                navigate,
                { Diagnostics.render(DiagnosticsCollector.collect(context, status)) },
            )
        }
        Route.License -> LicensesScreen(navigate)
        Route.Browser -> BrowserScreen(
            remember { UserBrowser.of(context) },
            navigate,
        )

        // The coroutine scope and the view model belong to this route's composition and are
        // dropped when the route is left.
        Route.Memory -> {
            val scope = rememberCoroutineScope()
            // Building the view model touches storage, so it is created off the main thread.
            val model by produceState<MemoryViewModel?>(null) {
                value = withContext(Dispatchers.IO) {
                    memoryRuntime.createMemoryViewModel(scope)
                }
            }
            model?.let { m ->
                LaunchedEffect(m) {
                    // Opens on the Skills segment only when the model is ready while an open
                    // request is still pending.
                    if (memoryRuntime.openRequest.value != null) m.select(Segment.Skills)
                }
                // Clears the open request before popping. Otherwise the effect keyed on memoryOpen
                // would see a non-null request and could push Memory again.
                MemoryScreen(m, {
                    memoryRuntime.requestOpen(null)
                    stack.back()
                })
            }
        }

        // The model is rebuilt only when runId changes. A run counts as alive while any of the
        // task state's runs has its id.
        Route.Run -> {
            val id = runId
            val model = remember(id) {
                if (id != null) {
                    RunTimelineViewModel(
                        RunStore(context),
                        id,
                        resolveMemory = app.chat::usedMemoryTexts,
                        alive = { run ->
                            app.taskState.runs.value.any { it.runId.value == run }
                        },
                    )
                } else null
            }
            // If no run id is set, the route pops itself as soon as it is composed instead of
            // drawing an empty screen.
            if (model != null) RunTimelineScreen(model, navigate)
            else LaunchedEffect(Unit) { stack.back() }
        }

        Route.Source -> {
            val runIdValue = sourceRunId
            val legacyText = sourceText
            // The source model is rebuilt whenever either the run id or the text changes.
            val model = remember(runIdValue, legacyText) {
                SourceViewModel(
                    RunStore(context),
                    sourceRunId,
                    sourceText,
                    { ConfirmationNotifier.appLabel(context, it) },
                )
            }
            SourceScreen(model, navigate)
        }

        // Picking an entry opens that conversation and resets the stack to the start page. The
        // Screens route below does the same.
        Route.Plans -> PlansScreen(context, navigate) {
            app.chat.openConversation(it)
            stack.reset()
        }

        Route.Screens -> ScreensScreen(app.taskState, navigate) {
            app.chat.openConversation(it)
            stack.reset()
        }
    }
}
