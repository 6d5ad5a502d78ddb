package com.dradedex.agent.core.shell

/** The steps of the phone setup, in order. */
enum class SetupStep {
    DeveloperOptions,
    WirelessDebugging,
    Notifications,
    Pair,
    Connect,
    Accessibility,
}

/** Whether the current step waits for the user or is being worked on. */
enum class SetupPhase { Waiting, Working, Done }

/** What the user can do about a failed connection. */
enum class BuiltinShellFix {
    Retry,
    RePair,
    OpenWirelessDebugging,
    OpenWifi,
    UsbCommand,
}

/** What the setup screen shows: the current step, its phase, how the helper can be restarted and why it last failed. */
data class SetupView(
    val current: SetupStep?,
    val phase: SetupPhase,
    val restart: HelperRestart,
    val usbFallback: Boolean,
    val failure: BuiltinShellFailure? = null,
)

/** Everything the setup flow is decided from, as the diagnostics carry it. */
data class SetupInputs(
    val developerOptions: Boolean,
    val wifiDebugging: Boolean,
    val wifiOn: BuiltinShellStatus,
    val discovery: PairingDiscovery,
    val notifications: Boolean,
    val pairingChannel: PairingChannelHealth,
    val repair: Boolean,
    val usbDebugging: Boolean,
    val accessibilityOn: Boolean,
    val accessibilitySkipped: Boolean,
    val restrictedSettingsOn: Boolean,
    val confirmed: Set<SetupStep>,
    val revisit: SetupStep?,
    val wifiDebuggingSeen: Boolean,
    val stalledMs: Long,
    val usbCablePromptShown: Boolean,
    val helperRestart: HelperRestart,
    val developerSettingsSeen: Boolean,
)
