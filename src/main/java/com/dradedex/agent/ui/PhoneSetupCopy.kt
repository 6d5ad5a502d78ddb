package com.dradedex.agent.ui

import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.ui.components.ValueTone

/** The words of phone setup and the phone operations page. */
object PhoneSetupCopy {
    const val ROW_TITLE = "Phone helper"
    const val RECONNECT = "Reconnect"
    const val REPAIR = "Pair again"
    const val REPAIR_SUBTITLE = "Walk through Wireless debugging pairing again."
    const val UNPAIR = "Unpair"
    const val UNPAIR_SUBTITLE = "Forget this phone's pairing."
    const val UNAVAILABLE = "Phone setup is not available"
    const val UNAVAILABLE_REASON = "The built-in helper needs Android 12 or newer with Wireless debugging."
    const val USB_ASK = "Connected to a computer? Start the helper over USB instead."
    const val NOTIFY_CODE_INVALID = "Enter the 6-digit pairing code."

    /** A failure's headline and what to do about it. */
    data class Failure(val title: String, val body: String)

    fun failure(reason: BuiltinShellFailure): Failure = when (reason) {
        BuiltinShellFailure.WrongCode -> Failure("Wrong pairing code", "Open Wireless debugging and pair with a new code.")
        BuiltinShellFailure.Unreachable -> Failure("Wireless debugging unreachable", "Turn on Wi-Fi and Wireless debugging.")
        BuiltinShellFailure.HelperNoShow -> Failure("Helper did not start", "Try again; if it keeps failing, pair again.")
        BuiltinShellFailure.Refused -> Failure("Connection refused", "Wireless debugging refused the connection; try again.")
    }

    /** Whether a reconnect may bring the helper back without pairing again. */
    fun canReconnect(shell: BuiltinShellStatus): Boolean =
        shell == BuiltinShellStatus.Idle ||
            (shell is BuiltinShellStatus.Failed && shell.reason != BuiltinShellFailure.WrongCode)

    fun statusValue(shell: BuiltinShellStatus): Pair<String, ValueTone> = when (shell) {
        BuiltinShellStatus.NotPaired -> "Not paired" to ValueTone.Warn
        BuiltinShellStatus.Idle -> "Stopped" to ValueTone.Warn
        BuiltinShellStatus.Pairing -> "Pairing…" to ValueTone.Plain
        BuiltinShellStatus.Connecting -> "Connecting…" to ValueTone.Plain
        BuiltinShellStatus.Running -> "Running" to ValueTone.Ok
        is BuiltinShellStatus.Failed -> "Failed" to ValueTone.Bad
    }

    fun statusLine(shell: BuiltinShellStatus, usbDebugging: Boolean): String = when (shell) {
        BuiltinShellStatus.Running -> "Runs phone commands for Hana."
        BuiltinShellStatus.NotPaired -> "Pair it once through Wireless debugging."
        BuiltinShellStatus.Idle ->
            if (usbDebugging) "Stopped; reconnect, or start it over USB." else "Stopped; reconnect to start it."
        BuiltinShellStatus.Pairing, BuiltinShellStatus.Connecting -> "Starting…"
        is BuiltinShellStatus.Failed -> failure(shell.reason).title
    }

    fun usageNote(restart: HelperRestart): String = when (restart) {
        HelperRestart.None -> "After a reboot the helper has to be started again."
        HelperRestart.Wireless -> "After a reboot Hana restarts the helper over Wireless debugging."
        HelperRestart.UsbCommand -> "After a reboot run the USB command again to start the helper."
    }
}
