package com.dradedex.agent.cap.phone.setup

import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.PairingDiscovery

/** The pairing notification's content. */
sealed interface PairingNotice {
    /** Asks for the code shown in the pairing dialog on [port]; [error] says why the last one failed. */
    data class EnterCode(val port: Int?, val error: String? = null) : PairingNotice

    /** A code was sent; pairing and connecting are under way. */
    data object Working : PairingNotice

    companion object {
        /** Text for a code the phone refused. */
        const val WRONG_CODE = "That code didn't work. Enter the code shown now."

        /** Pause before asking when accessibility is on, so the code can be read off the screen first. */
        const val READ_FIRST_MS = 3_000L

        /** Re-alert pauses for an unanswered code prompt; none after the last. */
        private val REALERTS = listOf(20_000L, 40_000L)

        /**
         * The notice for this state and whether pairing is over. Running ends it; a pairing or
         * submitted code shows [Working]; an open pairing dialog asks for its code.
         */
        fun follow(
            status: BuiltinShellStatus,
            discovery: PairingDiscovery,
            repairing: Boolean,
            submitted: Boolean,
        ): Pair<PairingNotice?, Boolean> {
            val port = (discovery as? PairingDiscovery.Found)?.port
            return when {
                status == BuiltinShellStatus.Running && !repairing -> null to true
                status == BuiltinShellStatus.Pairing || status == BuiltinShellStatus.Connecting -> Working to false
                status is BuiltinShellStatus.Failed && status.reason == BuiltinShellFailure.WrongCode ->
                    EnterCode(port, WRONG_CODE) to false
                submitted && status !is BuiltinShellStatus.Failed -> Working to false
                port != null -> EnterCode(port) to false
                else -> null to false
            }
        }

        fun delayBefore(notice: PairingNotice, accessibilityOn: Boolean): Long =
            if (notice is EnterCode && notice.error == null && accessibilityOn) READ_FIRST_MS else 0L

        /** The pause before alerting again after [attempt] re-alerts; null to stop. */
        fun realertAfter(notice: PairingNotice, attempt: Int): Long? =
            if (notice is EnterCode) REALERTS.getOrNull(attempt) else null
    }
}
