package com.dradedex.agent.ui

import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.ChannelLevel
import com.dradedex.agent.settings.ChannelRow
import com.dradedex.agent.settings.NotificationOverview
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.ValueTone

/** The words of the status summary, its problems and the notification settings. */
object StatusCopy {
    const val NOTIFICATIONS = "Notifications"
    const val ATTENTION_CHANNEL = "Needs you"
    const val RESULT_CHANNEL = "Task results"
    const val PROGRESS_CHANNEL = "Task progress"
    const val NOTIF_ATTENTION_WHEN = "When a task waits for your answer; should pop up."
    const val NOTIF_RESULT_WHEN = "When a task has finished."
    const val NOTIF_PROGRESS_WHEN = "While a task runs."
    const val NOTIF_APP_SUBTITLE_ON = "Hana may post notifications."
    const val NOTIF_APP_SUBTITLE_OFF = "Notifications are blocked for Hana."
    const val NOTIF_FOOTER = "Channels are set in the system's notification settings."
    const val HEADS_UP_ACTION = "Allow"
    const val UNPAIR_CONFIRM = "Unpair the phone helper? It has to be paired again before Hana can use it."

    /** The banner of one problem on the settings hub. */
    data class Banner(val title: String, val detail: String, val link: String)

    /** The dialog that explains a problem; [action] performs [fix] when both are set. */
    data class Explanation(val title: String, val body: String, val action: String? = null, val fix: Fix? = null)

    fun banner(problem: Problem): Banner = when (problem) {
        Problem.SystemTooOld -> Banner("Android too old", "Hana needs a newer Android version.", "Details")
        Problem.NoModel -> Banner("No model", "Add a model provider to start.", "Add")
        is Problem.Accessibility -> Banner("Accessibility is off", "Hana can't see or tap the screen.", "Turn on")
        is Problem.PhoneHelper -> Banner("Phone helper not running", "Some phone operations are unavailable.", "Repair")
        Problem.Notifications -> Banner("Notifications blocked", "You won't hear when a task needs you.", "Allow")
        Problem.FocusMayLeak -> Banner("Input may reach your screen", "Typing by Hana can land on the screen you use.", "Details")
    }

    /** The fix a problem's banner performs at once, or null when the problem needs its dialog. */
    fun directFix(problem: Problem): Fix? = when (problem) {
        Problem.NoModel -> Fix.AddModel
        is Problem.Accessibility -> Fix.OpenAccessibility
        Problem.Notifications -> Fix.AllowNotifications
        is Problem.PhoneHelper -> Fix.OpenPhoneSetup
        Problem.SystemTooOld, Problem.FocusMayLeak -> null
    }

    fun explain(problem: Problem, androidRelease: String): Explanation = when (problem) {
        Problem.SystemTooOld -> Explanation(
            "Android too old",
            "This phone runs Android $androidRelease. Hana needs API level ${SystemStatus.MIN_SDK} or newer.",
        )
        Problem.NoModel -> Explanation("No model", "Hana needs a model for the Main role.", "Add a model", Fix.AddModel)
        is Problem.Accessibility -> Explanation(
            "Accessibility",
            if (problem.state == AccessibilityState.NotConnected) "The service is on but not connected; turn it off and on again."
            else "Turn on Hana in the accessibility settings so it can read and operate the screen.",
            "Open settings",
            Fix.OpenAccessibility,
        )
        is Problem.PhoneHelper -> Explanation(
            "Phone helper",
            "The helper that runs phone commands is not running.",
            "Repair",
            Fix.RepairPhoneHelper,
        )
        Problem.Notifications -> Explanation(
            "Notifications",
            "Allow notifications so Hana can tell you when a task needs you or has finished.",
            "Allow",
            Fix.AllowNotifications,
        )
        Problem.FocusMayLeak -> Explanation(
            "Input may reach your screen",
            "On Android $androidRelease keyboard focus can move from Hana's display to yours while a task types.",
        )
    }

    fun accessibilityValue(state: AccessibilityState): Pair<String, ValueTone> = when (state) {
        AccessibilityState.On -> "On" to ValueTone.Ok
        AccessibilityState.NotConnected -> "Not connected" to ValueTone.Warn
        AccessibilityState.Off -> "Off" to ValueTone.Bad
    }

    fun notificationSummary(summary: NotificationOverview.Summary): Pair<String, ValueTone> = when (summary) {
        NotificationOverview.Summary.Ok -> "On" to ValueTone.Ok
        NotificationOverview.Summary.Limited -> "Limited" to ValueTone.Warn
        NotificationOverview.Summary.Blocked -> "Blocked" to ValueTone.Bad
    }

    fun channelLevelValue(row: ChannelRow): Pair<String, ValueTone> {
        val text = when (row.level) {
            ChannelLevel.Missing -> "Default"
            ChannelLevel.Off -> "Off"
            ChannelLevel.Quiet -> "Silent"
            ChannelLevel.Normal -> "Sound"
            ChannelLevel.HeadsUp -> "Pop up"
        }
        return text to if (row.warn) ValueTone.Warn else ValueTone.Plain
    }
}
