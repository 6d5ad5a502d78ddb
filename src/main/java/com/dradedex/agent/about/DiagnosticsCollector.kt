/*
 * Builds one diagnostics snapshot by reading the app's settings, phone services, device build
 * fields and system services in a single pass, with no state kept between calls. collect first
 * settles the setup inputs, either the caller's or ones derived from the system status, and then
 * fills each snapshot section in the order written. Most helpers wrap their reads in runCatching,
 * so a failed read becomes null or an empty list in that field and the rest of the snapshot is
 * still built. The setupInputs extension copies SystemStatus flags into SetupInputs and takes the
 * values that SystemStatus does not hold as parameters.
 */
package com.dradedex.agent.about

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.a11y.AppCopyReader
import com.dradedex.agent.cap.phone.a11y.launchableApps
import com.dradedex.agent.cap.phone.setup.PairingChannel
import com.dradedex.agent.cap.phone.shell.adb.AndroidAdb
import com.dradedex.agent.cap.sandbox.SandboxState
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.shell.PairingDiscovery
import com.dradedex.agent.core.shell.SetupInputs
import com.dradedex.agent.core.shell.SetupStep
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.task.AppsAfterTaskEnd
import com.dradedex.agent.voice.SpeechChoice
import com.dradedex.agent.voice.SystemSpeech

/** Collects a [DiagnosticsSnapshot] of app, device, setup, phone, recovery, model, run, update and speech state. */
object DiagnosticsCollector {

    /**
     * How many of the latest run metrics go into recentRuns.
     */
    private const val RECENT_RUNS = 3

    /**
     * Gather the snapshot. [setup] is an already-computed setup checkpoint; when null it is computed from [status]
     * and the phone services.
     */
    fun collect(
        context: Context,
        status: SystemStatus,
        setup: SetupInputs? = null,
    ): DiagnosticsSnapshot {
        // The cast is not guarded, so collect throws ClassCastException when the application
        // object is not a HanaApp.
        val app = context.applicationContext as HanaApp
        // These phone services supply the pairing discovery, the shell manager, the hub and the
        // recovery settings that are read below.
        val phone = PhoneServices.of(app)
        // A caller-supplied checkpoint wins. Otherwise the inputs come from the current discovery
        // value and repairing flag, and every other setupInputs parameter keeps its default:
        // nothing skipped, no confirmed steps, no revisit, zero stall time and the USB prompt
        // marked as not asked.
        val setupInputs =
            setup ?: status.setupInputs(phone.shellControl.pairingDiscovery.value, phone.pairing.repairing.value)
        // The generatedAtMs timestamp is taken from the wall clock before any section is read.
        return DiagnosticsSnapshot(
            generatedAtMs = System.currentTimeMillis(),
            app = DiagnosticsSnapshot.App("0.2.0", "62702dd", installer(app), language(app)),
            device =
                DiagnosticsSnapshot.Device(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    android = Build.VERSION.RELEASE,
                    sdk = Build.VERSION.SDK_INT,
                    abis = Build.SUPPORTED_ABIS.toList(),
                    sandbox = sandbox(SandboxState.get(app).status.value),
                ),
            setup = setupInputs,
            phone =
                DiagnosticsSnapshot.Phone(
                    accessibility = status.accessibility,
                    developerSettings = runCatching { adbEnabled(app) }.getOrNull(),
                    pairedHistory = phone.shellManager.lastConnectCandidates,
                    notificationChannels = PairingChannel.IDS.mapNotNull { id -> channel(app, id)?.let { id to it } }.toMap(),
                    taskChannelImportance = channel(app, "task_attention"),
                    connectedToWifi = wifi(app),
                    artifact = phone.shellManager.engine.lastError,
                    appCopies = appCopies(app, phone),
                    adbKey = adbKey(app),
                    lastTaskEndApp = AppsAfterTaskEnd.lastLine,
                ),
            recovery =
                DiagnosticsSnapshot.Recovery(
                    consent = phone.recoverySettings.consent.value,
                    writeSecureGranted = app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED,
                    batteryWhitelisted = runCatching {
                        // A missing PowerManager makes the !! throw, and runCatching turns that
                        // into null. So null means the state is unknown, while false means the app
                        // really is subject to battery optimization.
                        app.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(app.packageName)
                    }.getOrNull(),
                    lastRestore = phone.recoverySettings.lastRestore.value?.name,
                    lastHelperReport = phone.hub.restores.value,
                    a11yLoss = phone.recoverySettings.lastA11yLoss.value,
                ),
            models = models(app, app.providers),
            recentRuns = runs(app),
            updates = app.updates.state.value.let { u ->
                DiagnosticsSnapshot.Update(
                    state = u.status.name,
                    latest = u.latest?.version,
                    pending = u.update?.version,
                )
            },
            speech = speech(app),
        )
    }

    /** The speech choice, system recognizer capability and installed recognizer services; null if the read fails. */
    private fun speech(app: HanaApp): DiagnosticsSnapshot.Speech? =
        runCatching {
            // The choice and systemSilent are read from state holders at the moment of the call,
            // so a later change does not update this snapshot.
            val s = app.speech
            // The capability is worked out for the current silent setting, so available and
            // onDevice describe the recognizer as it is configured right now.
            val cap = SystemSpeech.capability(app, s.systemSilent.value)
            // A Provider choice becomes the model followed by its provider's host, looked up by
            // id. If no provider has that id, the text is, for example, "m (provider removed)" for
            // model m. Each installed service is its component name, plus " (not exported)" when
            // it is not open and " needs <permission>" when it requires one.
            DiagnosticsSnapshot.Speech(
                choice = when (val c = s.choice.value) {
                    is SpeechChoice.Auto -> "auto"
                    is SpeechChoice.System -> "system"
                    is SpeechChoice.Off -> "off"
                    is SpeechChoice.Doubao -> "doubao-asr-2.0 / ${c.resourceId}"
                    is SpeechChoice.Provider ->
                        c.model + (app.providers.providers.value.firstOrNull { it.id == c.providerId }?.let { " @ ${Diagnostics.host(it.baseUrl)}" } ?: " (provider removed)")
                },
                available = cap.available,
                onDevice = cap.onDevice,
                systemSilent = s.systemSilent.value,
                systemService = s.systemService,
                installedServices = SystemSpeech.services(app).map { v ->
                    "${v.component}${if (v.open) "" else " (not exported)"}${v.permission?.let { " needs $it" } ?: ""}"
                },
            )
        }.getOrNull()

    /** The few most recent run records. Empty when nothing has run or the read fails. */
    private fun runs(app: HanaApp): List<DiagnosticsSnapshot.Run> =
        runCatching {
            // Any exception from the store, the listing or the metrics makes the whole function
            // return an empty list.
            val store = RunStore(app)
            // Only the first six records that list() returns are mapped, so a metric whose run id
            // is not among them gets a null model.
            val models = store.list().take(6).associate { it.id to it.model } // run id -> model
            // reversed() flips whatever order recent() returns. For example, if recent gives runs
            // C, B, A, the snapshot lists A, B, C.
            store.metrics.recent(RECENT_RUNS).reversed()
                .map { m ->
                    DiagnosticsSnapshot.Run(
                        startedAtMs = m.startedAtMs,
                        outcome = m.outcome,
                        failKind = m.failKind,
                        judged = m.judged,
                        steps = m.steps,
                        model = models[m.runId],
                    )
                }
        }.getOrDefault(emptyList())

    /** The resolved, config-only summary of every provider plus each role's model. */
    private fun models(
        app: HanaApp,
        providers: ProviderStore,
    ) = run {
        // Null when no ChatGPT provider is configured. Signed in then requires both that provider
        // and a stored key for its id.
        val chatGpt = providers.chatGptProvider()
        // modelCount is null when a provider's model list is null, which is distinct from an empty
        // list giving 0.
        DiagnosticsSnapshot.Models(
            providers = providers.providers.value.map { p ->
                DiagnosticsSnapshot.Provider(
                    kind = p.kind.name,
                    baseUrl = p.baseUrl,
                    modelCount = p.models?.size,
                )
            },
            main = roleModel(providers, ModelRole.Main),
            vision = roleModel(providers, ModelRole.Vision),
            light = roleModel(providers, ModelRole.Light),
            chatGptSignedIn = chatGpt != null && providers.hasKey(chatGpt.id),
            chatGptTokenFailure = app.chatGptSignIn.lastFailure,
            chatGptAccountFailure = app.chatGptSignIn.lastAccountFailure,
        )
    }

    /**
     * Model and base URL of the config resolved for the role, or null when the role has no config.
     */
    private fun roleModel(
        providers: ProviderStore,
        role: ModelRole,
    ): DiagnosticsSnapshot.RoleModel? = providers.configFor(role)?.let { DiagnosticsSnapshot.RoleModel(it.model, it.baseUrl) }

    /**
     * The shell's app-copy user summary plus the number of app copies read ("?" when unreadable). Null when no
     * shell is bound, it reports no summary, or the read fails.
     */
    private fun appCopies(
        context: Context,
        phone: PhoneServices,
    ): String? =
        runCatching {
            // Each early return in this chain yields null: no bound shell, no user result, or no
            // summary string in that result.
            val runner = phone.hub.shell.value ?: return@runCatching null
            // When the call throws, the exception is caught and the field is null as well.
            val result = runner.appCopyUsers() ?: return@runCatching null
            // getString reads the summary field from the returned result.
            val echo = result.getString("summary") ?: return@runCatching null
            // A null parse still keeps the summary and shows "?" for the count, e.g. "<summary>; ?
            // app copies" instead of "<summary>; 2 app copies".
            val parsed =
                AppCopyReader.read(
                    runner,
                    launchableApps(context.packageManager, context.packageName),
                )
            "$echo; ${parsed?.size ?: "?"} app copies"
        }.getOrNull()

    /** The installing package's name; null when unknown or the read fails. */
    private fun installer(context: Context): String? {
        // runCatching catches any Throwable, so an unknown package or a platform without this call
        // both give null instead of failing the snapshot.
        return runCatching {
            // installingPackageName can itself be null, for example when the installer is not
            // recorded.
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        }.getOrNull()
    }

    /** Hana's language setting plus the active locale's language tag. */
    private fun language(context: Context): String {
        // The first locale in the configuration's list counts as the active one. An empty list
        // gives "?", so the result reads like "<setting name> (?)".
        val tag = context.resources.configuration.locales.takeIf { !it.isEmpty }?.get(0)?.toLanguageTag() ?: "?"
        // The language setting's enum name comes first and the locale tag follows in parentheses,
        // for example "<setting name> (en-US)".
        return "${AppLanguage.current(context).name} ($tag)"
    }

    /**
     * The when has no else branch, so every SandboxStatus subtype must be matched and a new
     * subtype will not compile until it gets its own label.
     */
    private fun sandbox(status: SandboxStatus): String =
        when (status) {
            // Installing with percent 40 becomes "Installing 40%", and Unsupported or Broken
            // append their reason after a colon.
            SandboxStatus.NotInstalled -> "NotInstalled"
            is SandboxStatus.Installing -> "Installing ${status.percent}%"
            is SandboxStatus.Ready -> "Ready"
            is SandboxStatus.Unsupported -> "Unsupported: ${status.reason}"
            is SandboxStatus.Broken -> "Broken: ${status.reason}"
        }

    /**
     * The importance (NotificationManager.IMPORTANCE_*) of a notification channel; null when it doesn't exist or the
     * read fails.
     */
    private fun channel(
        context: Context,
        id: String,
    ): Int? =
        runCatching {
            (context.getSystemService(NotificationManager::class.java))!!.getNotificationChannel(id)?.importance
        }.getOrNull()

    /** The ADB identity's state, plus its problem if any. */
    private fun adbKey(context: Context): String? =
        runCatching {
            // The result is the state's enum name, followed by " (problem)" only when a problem is
            // reported.
            val id = AndroidAdb.identities(context)
            "${id.state.name}${id.problem?.let { " ($it)" } ?: ""}"
        }.getOrNull()

    /** Whether any network uses the Wi-Fi transport, read live from ConnectivityManager. */
    private fun wifi(context: Context): Boolean? =
        runCatching {
            // A missing ConnectivityManager makes the !! throw, and runCatching turns that into
            // null, meaning unknown rather than false.
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            // No networks at all gives false. A network whose capabilities come back null, for
            // instance because it vanished, counts as not Wi-Fi.
            cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }.getOrNull()

    /** Read Settings.Global.adb_wifi_enabled ("1" means on); null if unset or the read fails. */
    private fun adbEnabled(context: Context): Boolean? =
        runCatching {
            // An unset key gives null, and any stored value other than "1", such as "0", gives
            // false.
            Settings.Global.getString(context.contentResolver, "adb_wifi_enabled")?.let { it == "1" }
        }.getOrNull()
}

/** Map this [SystemStatus] to the [SetupInputs] that [DiagnosticsSnapshot] carries. */
fun SystemStatus.setupInputs(
    discovery: PairingDiscovery,
    repair: Boolean,
    /** The user skipped the accessibility step. */
    accessibilitySkipped: Boolean = false,
    confirmed: Set<SetupStep> = emptySet(),
    revisit: SetupStep? = null,
    /** Milliseconds the setup has been stalled. */
    stalledMs: Long = 0L,
    /** Whether the USB-cable prompt was already asked. */
    usbAsked: Boolean = false,
): SetupInputs =
    SetupInputs(
        developerOptions = developerOptions,
        wifiDebugging = wirelessDebugging,
        wifiOn = builtinShell,
        discovery = discovery,
        notifications = notificationsAllowed,
        pairingChannel = pairingChannel,
        repair = repair,
        usbDebugging = usbDebugging,
        accessibilityOn = accessibility == AccessibilityState.On,
        accessibilitySkipped = accessibilitySkipped,
        restrictedSettingsOn = restrictedSettings,
        confirmed = confirmed,
        revisit = revisit,
        wifiDebuggingSeen = wirelessDebuggingMissing,
        stalledMs = stalledMs,
        usbCablePromptShown = usbAsked,
        helperRestart = helperRestart,
        developerSettingsSeen = developerSettingsMissing,
    )
