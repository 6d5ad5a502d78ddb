package com.dradedex.agent.core.selfcheck

/**
 * The self-check's steps, in the order they run. A step that needs an earlier one ([needs]) is
 * skipped when that one did not pass.
 */
enum class SelfCheck(val needs: SelfCheck? = null) {
    DEVICE,
    PERMISSIONS,
    HELPER(PERMISSIONS),
    VIRTUAL_DISPLAY(HELPER),
    APP_LAUNCH(VIRTUAL_DISPLAY),
    SCREEN_READING(APP_LAUNCH),
    ACTIONS(SCREEN_READING),
    STAYS_ALIVE(ACTIONS),
    MAIN_SCREEN(ACTIONS),
    BROWSER,
    SANDBOX,
    APP_COPIES(HELPER),
}

enum class CheckStatus { Pending, Running, Pass, Partial, Fail, Skipped }

/** What the user can do about a check that did not pass. */
enum class Advice {
    PhoneTooOld,
    NoWirelessDebugging,
    PhoneControlUnavailable,
    TurnOnAccessibility,
    RestartAccessibility,
    AllowNotifications,
    AllowBattery,
    SetUpPhoneControl,
    DisplayFailed,
    FocusShared,
    LaunchFailed,
    OpenedOnMainScreen,
    SettingsInUse,
    ReadFailed,
    BlankFrames,
    ActionFailed,
    FramesStopped,
    MainScreenChanged,
    NoWebView,
    WebFailed,
    SandboxUnsupported,
    SandboxNotPrepared,
    SandboxFailed,
    TimedOut,
    Error,
    OutOfTime,
    Cancelled,
}

/**
 * One check's result. [blockedBy] names the earlier check that kept this one from running;
 * [detail] is a short technical note for the report.
 */
data class CheckResult(
    val check: SelfCheck,
    val status: CheckStatus = CheckStatus.Pending,
    val advice: Advice? = null,
    val blockedBy: SelfCheck? = null,
    val detail: String? = null,
    val durationMs: Long = 0,
)

/** The phone the self-check ran on, as the report and the issue link show it. */
data class DeviceFacts(
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val sdk: Int,
    val appVersion: String,
)
