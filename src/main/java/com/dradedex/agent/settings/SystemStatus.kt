package com.dradedex.agent.settings

import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.PairingChannelHealth

/** One reading of everything phone control depends on; [SystemStatusMonitor] keeps it current. */
data class SystemStatus(
    val sdkInt: Int,
    val builtinShell: BuiltinShellStatus,
    val accessibility: AccessibilityState,
    /** How the helper can be started again after it drops. */
    val helperRestart: HelperRestart,
    val developerOptions: Boolean,
    val usbDebugging: Boolean,
    val wirelessDebugging: Boolean,
    /** The `adb_wifi_enabled` setting is absent on this device. */
    val wirelessDebuggingMissing: Boolean,
    /** No activity resolves for the Developer options page. */
    val developerSettingsMissing: Boolean,
    /** Restricted settings are allowed for this app, so its accessibility service can be enabled. */
    val restrictedSettings: Boolean,
    val notificationsAllowed: Boolean,
    val pairingChannel: PairingChannelHealth,
    /** Level of each task notification channel, by channel id. */
    val channels: Map<String, ChannelLevel>,
    /** Input focus is global, so typing on the agent's display can move focus off the user's screen. */
    val focusMayLeak: Boolean,
) {
    companion object {
        /** The lowest SDK level phone control runs on. */
        const val MIN_SDK = 31

        /** Channel ids of the task notifications. */
        const val ATTENTION_CHANNEL = "task_attention"
        const val RESULT_CHANNEL = "task_result_v2"
        const val PROGRESS_CHANNEL = "task_progress"
        val TASK_CHANNELS = listOf(ATTENTION_CHANNEL, RESULT_CHANNEL, PROGRESS_CHANNEL)
    }
}
