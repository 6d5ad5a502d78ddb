/*
 * Maps the self-check's checks, statuses and advice to localized text by choosing a string
 * resource and passing it to `tr`. `name` and `advice` also feed `line`, which builds a check's
 * report summary from the first of three sources that is present: the blocking check, then the
 * advice, then the status. The object holds no state, so its calls can come in any order.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.core.selfcheck.Advice
import com.dradedex.agent.core.selfcheck.CheckResult
import com.dradedex.agent.core.selfcheck.CheckStatus
import com.dradedex.agent.core.selfcheck.SelfCheck
import com.dradedex.agent.i18n.tr

/**
 * The self-check's user-facing words. A check that could not run because of an
 * earlier one names that earlier step instead of reporting its own status.
 */
object SelfCheckCopy {
    /**
     * Each `when` here has no `else` branch, so a new `SelfCheck` must get a string here before
     * this compiles.
     */
    fun name(c: SelfCheck): String = tr(
        when (c) {
            SelfCheck.DEVICE -> R.string.selfcheck_check_device
            SelfCheck.PERMISSIONS -> R.string.selfcheck_check_permissions
            SelfCheck.HELPER -> R.string.selfcheck_check_helper
            SelfCheck.VIRTUAL_DISPLAY -> R.string.selfcheck_check_display
            SelfCheck.APP_LAUNCH -> R.string.selfcheck_check_launch
            SelfCheck.SCREEN_READING -> R.string.selfcheck_check_reading
            SelfCheck.ACTIONS -> R.string.selfcheck_check_actions
            SelfCheck.STAYS_ALIVE -> R.string.selfcheck_check_alive
            SelfCheck.MAIN_SCREEN -> R.string.selfcheck_check_main
            SelfCheck.BROWSER -> R.string.selfcheck_check_browser
            SelfCheck.SANDBOX -> R.string.selfcheck_check_sandbox
            SelfCheck.APP_COPIES -> R.string.selfcheck_check_copies
        },
    )

    /**
     * Status label shown on its own. `line` gives its own phrasing per status rather than calling
     * this.
     */
    fun status(s: CheckStatus): String = tr(
        when (s) {
            CheckStatus.Pending -> R.string.selfcheck_status_pending
            CheckStatus.Running -> R.string.selfcheck_status_running
            CheckStatus.Pass -> R.string.selfcheck_status_pass
            CheckStatus.Partial -> R.string.selfcheck_status_partial
            CheckStatus.Fail -> R.string.selfcheck_status_fail
            CheckStatus.Skipped -> R.string.selfcheck_status_skipped
        },
    )

    /** The one-line summary a check wears on the report. */
    fun line(r: CheckResult): String {
        // The blocking check wins over advice and status: its localized name from `name` is passed
        // as an argument to the "needs" string, so a result blocked by HELPER reads as needing the
        // helper check even if it carries advice.
        r.blockedBy?.let { return tr(R.string.selfcheck_line_needs, name(it)) }
        // Advice comes before status, so a result with status Fail and advice TimedOut shows the
        // timeout advice, not a generic failure line.
        r.advice?.let { return advice(it) }
        // Reached only with no blocker and no advice. Partial, Fail and Skipped all share one
        // generic line in the `else` branch, so only the first three statuses get wording of their
        // own here.
        return when (r.status) {
            CheckStatus.Pending -> tr(R.string.selfcheck_line_pending)
            CheckStatus.Running -> tr(R.string.selfcheck_line_running)
            CheckStatus.Pass -> tr(R.string.selfcheck_line_pass)
            else -> tr(R.string.selfcheck_line_other)
        }
    }

    /**
     * Every advice value has its own string. Used both directly and by `line`, so any wording
     * change here shows up on the report summary too.
     */
    fun advice(a: Advice): String = tr(
        when (a) {
            Advice.PhoneTooOld -> R.string.selfcheck_advice_too_old
            Advice.NoWirelessDebugging -> R.string.selfcheck_advice_no_wireless
            Advice.PhoneControlUnavailable -> R.string.selfcheck_advice_phone_unavailable
            Advice.TurnOnAccessibility -> R.string.selfcheck_advice_a11y_off
            Advice.RestartAccessibility -> R.string.selfcheck_advice_a11y_restart
            Advice.AllowNotifications -> R.string.selfcheck_advice_notifications
            Advice.AllowBattery -> R.string.selfcheck_advice_battery
            Advice.SetUpPhoneControl -> R.string.selfcheck_advice_setup
            Advice.DisplayFailed -> R.string.selfcheck_advice_display
            Advice.FocusShared -> R.string.selfcheck_advice_focus
            Advice.LaunchFailed -> R.string.selfcheck_advice_launch
            Advice.OpenedOnMainScreen -> R.string.selfcheck_advice_on_main
            Advice.SettingsInUse -> R.string.selfcheck_advice_settings_in_use
            Advice.ReadFailed -> R.string.selfcheck_advice_read
            Advice.BlankFrames -> R.string.selfcheck_advice_blank
            Advice.ActionFailed -> R.string.selfcheck_advice_action
            Advice.FramesStopped -> R.string.selfcheck_advice_frames
            Advice.MainScreenChanged -> R.string.selfcheck_advice_main
            Advice.NoWebView -> R.string.selfcheck_advice_no_webview
            Advice.WebFailed -> R.string.selfcheck_advice_web
            Advice.SandboxUnsupported -> R.string.selfcheck_advice_sandbox_unsupported
            Advice.SandboxNotPrepared -> R.string.selfcheck_advice_sandbox_not_prepared
            Advice.SandboxFailed -> R.string.selfcheck_advice_sandbox_failed
            Advice.TimedOut -> R.string.selfcheck_advice_timeout
            Advice.Error -> R.string.selfcheck_advice_error
            Advice.OutOfTime -> R.string.selfcheck_advice_out_of_time
            Advice.Cancelled -> R.string.selfcheck_advice_cancelled
        },
    )
}
