/*
 * Renders the content under one setup step. The full body appears only when that step is the
 * current one, followed by a working line and USB help that depend on the connect phase. An
 * instance for a step that is neither current nor the working connect step draws nothing.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.core.shell.BuiltinShellFix
import com.dradedex.agent.core.shell.SetupPhase
import com.dradedex.agent.core.shell.SetupStep
import com.dradedex.agent.core.shell.SetupView

@Suppress("FunctionNaming", "LongParameterList")
internal class SetupStepContent(
    private val step: SetupStep,
    private val view: SetupView,
    private val onStepAction: (SetupStep) -> Unit,
    private val onFailureFix: (BuiltinShellFix) -> Unit,
    private val onAllowNotifications: () -> Unit,
    private val onOpenPairingChannel: () -> Unit,
    private val headsUpLowered: Boolean,
    private val onOpenHeadsUp: () -> Unit,
    private val onConfirmStep: (SetupStep) -> Unit,
    private val onSubmit: (String, Int) -> Unit,
    private val onAppInfo: () -> Unit,
    private val onSkipAccessibility: () -> Unit,
    private val onRevisit: (SetupStep) -> Unit,
    private val onDiagnostics: () -> Unit,
    private val onConnectPort: (Int) -> Unit,
    private val scanning: Boolean,
    private val usbCommand: String?,
    private val onCopyUsbCommand: () -> Unit,
    private val onAskUsb: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (step == view.current) {
            CurrentStepBody(
                step,
                view,
                onStepAction,
                onFailureFix,
                onAllowNotifications,
                onOpenPairingChannel,
                headsUpLowered,
                onOpenHeadsUp,
                onConfirmStep,
                onSubmit,
                onAppInfo,
                onSkipAccessibility,
                onRevisit,
                onDiagnostics,
                onConnectPort,
            )
        }
        // While the connect step is working, show a working line; the USB card or the
        // USB hint follows for the current step or while connecting.
        val connecting = step == SetupStep.Connect && view.phase == SetupPhase.Working
        if (connecting) WorkingLine(scanning)
        // A null usbCommand hides all USB help. Example: step Connect, not current, phase Working,
        // usbCommand set and usbFallback false gives the working line only, because the link below
        // is limited to WirelessDebugging.
        if (usbCommand != null && (step == view.current || connecting)) {
            // usbFallback takes precedence: the start card shows on any qualifying step, and the
            // ask-for-USB link is offered only when no fallback applies.
            if (view.usbFallback) {
                UsbStartCard(view.restart, usbCommand, onCopyUsbCommand)
            } else if (step == SetupStep.WirelessDebugging) {
                LinkText(PhoneSetupCopy.USB_ASK, "setup-usb-ask", onAskUsb)
            }
        }
    }
}
