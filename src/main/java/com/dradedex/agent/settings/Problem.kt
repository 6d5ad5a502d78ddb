package com.dradedex.agent.settings

import com.dradedex.agent.core.shell.BuiltinShellStatus

/** Something that keeps Hana from working fully; [Prerequisites.check] lists them. */
sealed interface Problem {
    /** The system is older than [SystemStatus.MIN_SDK]. */
    data object SystemTooOld : Problem

    /** No model is set for the Main role. */
    data object NoModel : Problem

    /** The accessibility service is not on. */
    data class Accessibility(val state: AccessibilityState) : Problem

    /** The built-in shell helper is not running. */
    data class PhoneHelper(val shell: BuiltinShellStatus) : Problem

    /** Notifications are blocked for the app. */
    data object Notifications : Problem

    /** Input focus can leak from the agent's display to the user's screen. */
    data object FocusMayLeak : Problem
}
