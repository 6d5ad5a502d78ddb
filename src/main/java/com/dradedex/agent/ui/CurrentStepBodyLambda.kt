/*
 * Captures every input for one setup step's body and, when invoked as a no-argument composable,
 * renders CurrentStepBody with them, giving callers a named content slot instead of an inline
 * lambda. All fields are vals fixed at construction, so a new instance is needed whenever the
 * step, view or heads-up flag changes.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.core.shell.BuiltinShellFix
import com.dradedex.agent.core.shell.SetupStep
import com.dradedex.agent.core.shell.SetupView

@Suppress("FunctionNaming", "FunctionParameterNaming", "LongParameterList")
internal class CurrentStepBodyLambda(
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are positional, so their order must follow CurrentStepBody's parameter list;
        // several callbacks share the () -> Unit type, so swapping two of them would still compile
        // but wire the wrong action.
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
}
