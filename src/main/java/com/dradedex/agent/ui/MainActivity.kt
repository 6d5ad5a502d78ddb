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
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.cap.phone.setup.DeveloperSettings
import com.dradedex.agent.cap.phone.setup.PairingNotifier
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.SystemStatusMonitor
import com.dradedex.agent.ui.components.KeyboardDismissArea
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.animationsOff
import com.dradedex.agent.ui.theme.appearanceDark
import com.dradedex.agent.ui.theme.systemBarsFor
import com.dradedex.agent.voice.VoiceSpeaker
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var monitor: SystemStatusMonitor
    private var voiceSpeaker: VoiceSpeaker? = null

    /** Conversation requested by the launching intent; cleared once [HanaRoot] has opened it. */
    private var requestedConversation: String? by mutableStateOf(null)

    // When the permission is denied and the system won't ask again, fall back to the settings page.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                openNotificationSettings()
            }
            // Refreshed whether or not the permission was granted, so the shown status matches the
            // new result.
            monitor.refresh()
        }

    /** Speaks an alert aloud, creating the speaker on first use. */
    fun speakAlert(text: String) {
        // The speaker is created once and then reused. Its level callback feeds the app's voice
        // amplitude.
        val speaker = voiceSpeaker ?: VoiceSpeaker(this) { level ->
            (application as? HanaApp)?.updateVoiceAmplitude(level)
        }.also { voiceSpeaker = it }
        speaker.speak(text)
    }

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
            // Failures here are ignored, such as an activity or device without picture-in-picture
            // support. Leaving the app then proceeds normally.
            runCatching {
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build(),
                )
            }
        }
    }

    override fun onDestroy() {
        // Shut down before super.onDestroy. Nulling it lets a later speakAlert create a fresh
        // speaker.
        voiceSpeaker?.shutdown()
        voiceSpeaker = null
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        // The language wrapper has to be applied to the base context, so resources resolve in the
        // chosen language from the start.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Read on every launch, and again in onNewIntent. A missing extra gives null, which clears
        // any earlier request.
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        // Must be set here, because onStart, onResume and the permission callback all use the
        // lateinit monitor.
        monitor = SystemStatusMonitor(this, PhoneServices.of(this).shellControl)
        val store = ProviderStore.get(this)
        setContent {
            val appDark = appearanceDark()
            // Flip the status-bar icons whenever the user switches appearance, light or dark.
            LaunchedEffect(appDark) { systemBarsFor(this@MainActivity, appDark) }
            HanaTheme(appDark, animationsOff(this)) {
                KeyboardDismissArea(modifier = Modifier.fillMaxSize()) {
                    // Clearing the request after opening means a later intent naming the same
                    // conversation still counts as a state change and opens it again.
                    HanaRoot(
                        providerStore = store,
                        monitor = monitor,
                        onFix = ::perform,
                        requestedConversation = requestedConversation,
                        onOpenedConversation = { requestedConversation = null },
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
        // Replaces the stored intent, so later reads of intent see this one and not the launching
        // one.
        setIntent(intent)
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
    }

    override fun onStart() {
        super.onStart()
        monitor.start()
        (application as HanaApp).updates.autoCheckInBackground()
        (application as HanaApp).mcp.ensureRunning()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes made on the system settings pages that perform opens.
        monitor.refresh()
    }

    override fun onStop() {
        monitor.stop()
        super.onStop()
    }

    /**
     * Looks up PhoneServices again on every access.
     */
    private val phone get() = PhoneServices.of(this)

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
            Fix.OpenPairingChannel -> openChannelSettings(
                PairingNotifier.ensureChannel(this).id,
            )
            Fix.OpenPhoneSetup -> {}
            Fix.RepairPhoneHelper, Fix.AddModel -> {}
            Fix.RetryPhoneHelper ->
                phone.pairing.scope.launch {
                    phone.sharedShell.reconnect()
                    phone.shellControl.retry()
                }
            Fix.UnpairPhoneHelper ->
                phone.pairing.scope.launch { phone.recovery.unpair() }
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

    private fun appNotificationSettings() =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

    private fun openNotificationSettings() = open(appNotificationSettings())

    /** Opens one notification channel's system settings, else the app's notification settings. */
    private fun openChannelSettings(channelId: String) {
        val channel = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        // The channel page is tried first and the app-wide page second. A candidate that resolves
        // but still throws ActivityNotFoundException counts as not started.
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
     * candidates must not be empty, since last() throws on an empty list. If no candidate
     * resolves, the last one is still tried, and open logs the failure.
     */
    private fun openFirst(candidates: List<Intent>) =
        open(candidates.firstOrNull { it.resolveActivity(packageManager) != null } ?: candidates.last())

    /**
     * Only ActivityNotFoundException is caught; any other exception from startActivity propagates.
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
