package com.dradedex.agent.settings

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Resources
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.cap.phone.setup.ChannelSnapshot
import com.dradedex.agent.cap.phone.setup.DeveloperSettings
import com.dradedex.agent.cap.phone.setup.PairingChannel
import com.dradedex.agent.core.shell.BuiltinShellControl
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Keeps [status] current: the shell and accessibility service as they change, and the system
 * settings (developer options, debugging, notifications) whenever they change or [refresh] is called.
 */
class SystemStatusMonitor(context: Context, private val shell: BuiltinShellControl) {
    private val app = context.applicationContext
    private val _status = MutableStateFlow(read())
    val status: StateFlow<SystemStatus> = _status.asStateFlow()

    private var scope: CoroutineScope? = null
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    /** Watch the shell, the service and the developer settings until [stop]. */
    fun start() {
        if (scope != null) return
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s
        merge(shell.status, ScreenAccessibility.instance).onEach { refresh() }.launchIn(s)
        val cr = app.contentResolver
        listOf(
            DeveloperSettings.developerOptionsUri,
            DeveloperSettings.wirelessDebuggingUri,
            DeveloperSettings.usbDebuggingUri,
            Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
        ).forEach { cr.registerContentObserver(it, false, observer) }
        refresh()
    }

    fun stop() {
        scope?.cancel()
        scope = null
        app.contentResolver.unregisterContentObserver(observer)
    }

    /** Read everything again (settings and notification switches have no change callback of their own). */
    fun refresh() {
        _status.value = read()
    }

    private fun read(): SystemStatus {
        val cr = app.contentResolver
        val nm = app.getSystemService(NotificationManager::class.java)
        val shellStatus = shell.status.value
        val wireless = DeveloperSettings.wirelessDebugging(cr)
        val usb = DeveloperSettings.usbDebugging(cr)
        val channels = nm?.notificationChannels.orEmpty()
        return SystemStatus(
            sdkInt = Build.VERSION.SDK_INT,
            builtinShell = shellStatus,
            accessibility = accessibility(),
            helperRestart = when {
                wireless && shellStatus != BuiltinShellStatus.NotPaired -> HelperRestart.Wireless
                usb -> HelperRestart.UsbCommand
                else -> HelperRestart.None
            },
            developerOptions = DeveloperSettings.developerOptions(cr),
            usbDebugging = usb,
            wirelessDebugging = wireless,
            wirelessDebuggingMissing = DeveloperSettings.wirelessDebuggingMissing(cr),
            developerSettingsMissing = DeveloperSettings.developerOptionsPageMissing(app.packageManager),
            restrictedSettings = restrictedSettingsAllowed(),
            notificationsAllowed = nm?.areNotificationsEnabled() ?: false,
            pairingChannel = PairingChannel.plan(
                channels.map {
                    ChannelSnapshot(it.id, it.importance, it.importance != NotificationManager.IMPORTANCE_HIGH)
                },
            ).health,
            channels = SystemStatus.TASK_CHANNELS.associateWith { id -> ChannelLevel.of(channels.firstOrNull { it.id == id }?.importance) },
            focusMayLeak = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !perDisplayFocus(),
        )
    }

    private fun accessibility(): AccessibilityState {
        if (ScreenAccessibility.instance.value != null) return AccessibilityState.On
        val me = ComponentName(app, ScreenAccessibility::class.java)
        val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':')
            .any { ComponentName.unflattenFromString(it) == me }
        return if (enabled) AccessibilityState.NotConnected else AccessibilityState.Off
    }

    /** Android 13 restricts sideloaded apps from enabling accessibility until the user allows it. */
    private fun restrictedSettingsAllowed(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val ops = app.getSystemService(AppOpsManager::class.java) ?: return true
        return runCatching {
            val mode = ops.unsafeCheckOpNoThrow(RESTRICTED_SETTINGS_OP, Process.myUid(), app.packageName)
            mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_ERRORED
        }.getOrDefault(true)
    }

    /** Whether each display keeps its own input focus on this build. */
    private fun perDisplayFocus(): Boolean {
        val res = Resources.getSystem()
        val id = res.getIdentifier("config_perDisplayFocusEnabled", "bool", "android")
        return id != 0 && runCatching { res.getBoolean(id) }.getOrDefault(false)
    }

    private companion object {
        const val RESTRICTED_SETTINGS_OP = "android:access_restricted_settings"
    }
}
