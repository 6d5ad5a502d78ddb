/*
 * Holds the full set of inputs for the phone setup screen and renders PhoneSetupContent with them
 * when invoked as a no-argument composable, giving callers a named content slot. Besides the
 * per-step callbacks, it carries screen-wide state such as restarting, scanning and the optional
 * USB command, all fixed at construction.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.core.shell.BuiltinShellFix
import com.dradedex.agent.core.shell.SetupStep
import com.dradedex.agent.core.shell.SetupView

@Suppress("FunctionNaming", "FunctionParameterNaming", "LongParameterList", "LongMethod")
internal class PhoneSetupContentLambda(
    private val view: SetupView,
    private val onStepAction: (SetupStep) -> Unit,
    private val onFailureFix: (BuiltinShellFix) -> Unit,
    private val onAllowNotifications: () -> Unit,
    private val onConfirmStep: (SetupStep) -> Unit,
    private val onSubmit: (String, Int) -> Unit,
    private val onOpenPairingChannel: () -> Unit,
    private val headsUpLowered: Boolean,
    private val onOpenHeadsUp: () -> Unit,
    private val onAppInfo: () -> Unit,
    private val onSkipAccessibility: () -> Unit,
    private val onRevisit: (SetupStep) -> Unit,
    private val restarting: Boolean,
    private val onDiagnostics: () -> Unit,
    private val onRetry: () -> Unit,
    private val scanning: Boolean,
    private val onConnectPort: (Int) -> Unit,
    private val usbCommand: String?,
    private val onCopyUsbCommand: () -> Unit,
    private val onAskUsb: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This positional call uses a different order from CurrentStepBodyLambda, with
        // onConfirmStep and onSubmit before onOpenPairingChannel, and must follow
        // PhoneSetupContent's own signature; same-typed callbacks would still compile if swapped.
        PhoneSetupContent(
            view,
            onStepAction,
            onFailureFix,
            onAllowNotifications,
            onConfirmStep,
            onSubmit,
            onOpenPairingChannel,
            headsUpLowered,
            onOpenHeadsUp,
            onAppInfo,
            onSkipAccessibility,
            onRevisit,
            restarting,
            onDiagnostics,
            onRetry,
            scanning,
            onConnectPort,
            usbCommand,
            onCopyUsbCommand,
            onAskUsb,
        )
    }
}
