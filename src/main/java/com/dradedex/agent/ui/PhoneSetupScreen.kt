package com.dradedex.agent.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dradedex.agent.cap.phone.PhoneServices
import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.core.shell.BuiltinShellFix
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.SetupPhase
import com.dradedex.agent.core.shell.SetupStep
import com.dradedex.agent.core.shell.SetupView
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.InputRow
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.ProgressDots
import com.dradedex.agent.ui.components.StepItem
import com.dradedex.agent.ui.components.StepState
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import androidx.compose.ui.text.input.KeyboardType

/** The words of the setup steps. */
internal object PhoneSetupSteps {
    const val TITLE = "Set up phone control"
    const val DONE = "Done"
    const val LATER = "Later"
    const val ALL_SET = "Phone control is ready."
    const val CODE = "Pairing code"
    const val PORT = "Pairing port (optional)"
    const val CONNECT_PORT = "Connect port (optional, from IP address & Port)"
    const val CONNECT = "Connect to this port"
    const val PAIR = "Pair"
    const val HEADS_UP = "Let the pairing notice pop up"
    const val RESTRICTED = "Allow restricted settings first (App info › ⋮)"
    const val SKIP = "Skip for now"
    const val WORKING = "Connecting to Wireless debugging…"
    const val SCANNING = "Looking for the pairing service…"
    const val USB_CARD = "Start the helper from a computer over USB:"
    const val COPY = "Copy command"
    const val DIAGNOSTICS = "Self-check"

    fun title(step: SetupStep): String = when (step) {
        SetupStep.DeveloperOptions -> "Turn on Developer options"
        SetupStep.WirelessDebugging -> "Turn on Wireless debugging"
        SetupStep.Notifications -> "Allow notifications"
        SetupStep.Pair -> "Pair with Wireless debugging"
        SetupStep.Connect -> "Start the helper"
        SetupStep.Accessibility -> "Turn on Hana's accessibility service"
    }

    fun body(step: SetupStep): String = when (step) {
        SetupStep.DeveloperOptions -> "Tap Build number seven times in About phone."
        SetupStep.WirelessDebugging -> "In Developer options, turn on Wireless debugging."
        SetupStep.Notifications -> "The pairing code is typed into Hana's notification."
        SetupStep.Pair -> "Choose “Pair device with pairing code” and enter the six digits here or in the notice."
        SetupStep.Connect -> "Hana starts its helper through Wireless debugging."
        SetupStep.Accessibility -> "Hana reads and operates the screen through it."
    }

    fun action(step: SetupStep): String = when (step) {
        SetupStep.DeveloperOptions -> "Open About phone"
        SetupStep.WirelessDebugging -> "Open Wireless debugging"
        SetupStep.Notifications -> "Allow"
        SetupStep.Pair -> "Open Wireless debugging"
        SetupStep.Connect -> "Try again"
        SetupStep.Accessibility -> "Open accessibility"
    }

    fun fix(f: BuiltinShellFix): String = when (f) {
        BuiltinShellFix.Retry -> "Try again"
        BuiltinShellFix.RePair -> "Pair again"
        BuiltinShellFix.OpenWirelessDebugging -> "Open Wireless debugging"
        BuiltinShellFix.OpenWifi -> "Open Wi-Fi"
        BuiltinShellFix.UsbCommand -> "Use a computer"
    }
}

/**
 * Where the setup stands: the first step the phone still lacks, in order. Pairing is asked again
 * when [repair] is set, no pairing is kept or the code was wrong; the helper's start is worked on
 * while it is pairing or connecting. Notifications can be [confirmed] past and accessibility [skipped].
 */
internal fun setupView(status: SystemStatus, repair: Boolean, confirmed: Set<SetupStep>, skipped: Boolean): SetupView {
    val shell = status.builtinShell
    val up = shell == BuiltinShellStatus.Running && !repair
    val current = when {
        !up && !status.developerOptions -> SetupStep.DeveloperOptions
        !up && !status.wirelessDebugging -> SetupStep.WirelessDebugging
        !up && !status.notificationsAllowed && SetupStep.Notifications !in confirmed -> SetupStep.Notifications
        !up && (repair || shell == BuiltinShellStatus.NotPaired || shell == BuiltinShellStatus.Pairing ||
            shell == BuiltinShellStatus.Failed(BuiltinShellFailure.WrongCode)) -> SetupStep.Pair
        !up -> SetupStep.Connect
        status.accessibility != AccessibilityState.On && !skipped -> SetupStep.Accessibility
        else -> null
    }
    val phase = when {
        current == null -> SetupPhase.Done
        shell == BuiltinShellStatus.Pairing || shell == BuiltinShellStatus.Connecting -> SetupPhase.Working
        else -> SetupPhase.Waiting
    }
    val usbFallback = status.usbDebugging && shell is BuiltinShellStatus.Failed
    return SetupView(current, phase, status.helperRestart, usbFallback, (shell as? BuiltinShellStatus.Failed)?.reason)
}

/** The fixes a failed helper start offers. */
private fun fixesFor(shell: BuiltinShellStatus, usb: Boolean): List<BuiltinShellFix> = when (shell) {
    is BuiltinShellStatus.Failed -> buildList {
        add(BuiltinShellFix.Retry)
        add(BuiltinShellFix.RePair)
        add(BuiltinShellFix.OpenWirelessDebugging)
        add(BuiltinShellFix.OpenWifi)
        if (usb) add(BuiltinShellFix.UsbCommand)
    }
    else -> emptyList()
}

/**
 * Phone setup: walks the steps phone control needs (Developer options, Wireless debugging,
 * notifications, pairing, the helper, accessibility), each step's action going through [onFix].
 * [onDone] ends it; during [onboarding] it can be left for later.
 */
@Composable
fun PhoneSetupScreen(
    status: SystemStatus,
    repair: Boolean,
    onFix: (Fix) -> Unit,
    onboarding: Boolean,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val phone = remember { runCatching { PhoneServices.of(context) }.getOrNull() }
    var confirmed by rememberSaveable { mutableStateOf(emptySet<SetupStep>()) }
    var skipped by rememberSaveable { mutableStateOf(false) }
    var usbAsked by rememberSaveable { mutableStateOf(false) }
    val view = setupView(status, repair, confirmed, skipped)
    // The pairing window (code reader, pairing notice) stays open while the pair step shows.
    if (view.current == SetupStep.Pair && phone != null) {
        DisposableEffect(Unit) {
            phone.pairing.begin()
            onDispose { phone.pairing.end() }
        }
    }
    val usbCommand = if (usbAsked || view.usbFallback) "adb shell sh /sdcard/Android/data/${context.packageName}/files/start.sh" else null
    BackHandler(onBack = onDone)
    PageScaffold(PhoneSetupSteps.TITLE, onDone, Modifier.testTag("phone-setup")) {
        // The built-in helper needs Android 12: older phones get the unavailable card, not the steps.
        if (status.sdkInt < 31) GroupCard { SetupUnavailableCard(HanaTheme.colors)(this) }
        else PhoneSetupContent(
            view,
            { step ->
                when (step) {
                    SetupStep.DeveloperOptions -> onFix(Fix.OpenAboutPhone)
                    SetupStep.WirelessDebugging, SetupStep.Pair -> onFix(Fix.OpenWirelessDebugging)
                    SetupStep.Notifications -> onFix(Fix.AllowNotifications)
                    SetupStep.Connect -> onFix(Fix.RetryPhoneHelper)
                    SetupStep.Accessibility -> onFix(Fix.OpenAccessibility)
                }
            },
            { fix ->
                when (fix) {
                    BuiltinShellFix.Retry -> onFix(Fix.RetryPhoneHelper)
                    BuiltinShellFix.RePair -> onFix(Fix.RepairPhoneHelper)
                    BuiltinShellFix.OpenWirelessDebugging -> onFix(Fix.OpenWirelessDebugging)
                    BuiltinShellFix.OpenWifi -> onFix(Fix.OpenWifi)
                    BuiltinShellFix.UsbCommand -> usbAsked = true
                }
            },
            { onFix(Fix.AllowNotifications) },
            { step -> confirmed = confirmed + step },
            { code, port -> phone?.pairing?.submit(code, port.takeIf { it > 0 }) },
            { onFix(Fix.OpenPairingChannel) },
            status.channels[SystemStatus.ATTENTION_CHANNEL]?.let { it < com.dradedex.agent.settings.ChannelLevel.HeadsUp } == true,
            { onFix(Fix.OpenAttentionChannel) },
            { onFix(Fix.OpenAppInfo) },
            { skipped = true },
            { step -> confirmed = confirmed - step; if (step == SetupStep.Accessibility) skipped = false },
            status.helperRestart != HelperRestart.None && status.builtinShell == BuiltinShellStatus.Connecting,
            { onFix(Fix.OpenPhoneSetup) },
            { onFix(Fix.RetryPhoneHelper) },
            status.builtinShell == BuiltinShellStatus.Pairing,
            { port -> phone?.shellManager?.run { rememberEndpoint(java.net.InetAddress.getLoopbackAddress().hostAddress!!, port); engine.retry() } },
            usbCommand,
            { usbCommand?.let { clipboard.setText(AnnotatedString(it)) } },
            { usbAsked = true },
        )
        if (view.current == null) FooterNote(PhoneSetupSteps.ALL_SET)
        if (onboarding) {
            ProgressDots(3, Onboarding.dot(OnboardingStep.Phone), Modifier.padding(top = 12.dp, bottom = 14.dp))
        }
        HanaButton(
            if (view.current == null || !onboarding) PhoneSetupSteps.DONE else PhoneSetupSteps.LATER, onDone,
            Modifier.fillMaxWidth().testTag("setup-done"),
            kind = if (view.current == null) ButtonKind.Primary else ButtonKind.Secondary,
        )
    }
}

/** The setup steps in order: done ones ticked, the current one with its body, later ones waiting. */
@Composable
internal fun PhoneSetupContent(
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onRevisit: (SetupStep) -> Unit,
    restarting: Boolean,
    onDiagnostics: () -> Unit,
    onRetry: () -> Unit,
    scanning: Boolean,
    onConnectPort: (Int) -> Unit,
    usbCommand: String?,
    onCopyUsbCommand: () -> Unit,
    onAskUsb: () -> Unit,
) {
    val steps = SetupStep.entries
    val currentIndex = view.current?.let(steps::indexOf) ?: steps.size
    if (restarting) FooterNote(PhoneSetupSteps.WORKING)
    steps.forEachIndexed { i, step ->
        val state = when {
            i < currentIndex -> StepState.Done
            i == currentIndex && view.phase == SetupPhase.Working -> StepState.Paused
            i == currentIndex -> StepState.Current
            else -> StepState.Paused
        }
        StepItem(state, i == 0, i == steps.lastIndex, Modifier.testTag("setup-step-${step.name}")) {
            Text(
                PhoneSetupSteps.title(step),
                style = HanaType.bodyStrong,
                color = if (i <= currentIndex) HanaTheme.colors.ink else HanaTheme.colors.ink3,
                modifier = Modifier.padding(vertical = 8.dp).then(
                    if (i < currentIndex) Modifier.clickable { onRevisit(step) } else Modifier,
                ),
            )
            SetupStepContent(
                step, view, onStepAction, onFailureFix, onAllowNotifications, onOpenPairingChannel, headsUpLowered,
                onOpenHeadsUp, onConfirmStep, onSubmit, onAppInfo, onSkipAccessibility, onRevisit, onDiagnostics,
                onConnectPort, scanning, usbCommand, onCopyUsbCommand, onAskUsb,
            )()
        }
    }
    if (view.current == SetupStep.Connect && view.phase != SetupPhase.Working) {
        LinkText(PhoneSetupSteps.fix(BuiltinShellFix.Retry), "setup-retry", onRetry)
    }
}

/** The current step's explanation, its action and the inputs it needs. */
@Composable
internal fun CurrentStepBody(
    step: SetupStep,
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onRevisit: (SetupStep) -> Unit,
    onDiagnostics: () -> Unit,
    onConnectPort: (Int) -> Unit,
) {
    Text(PhoneSetupSteps.body(step), style = HanaType.body, color = HanaTheme.colors.ink2)
    when (step) {
        SetupStep.Notifications -> {
            HanaButton(PhoneSetupSteps.action(step), onAllowNotifications, Modifier.testTag("setup-action"), size = ButtonSize.Small)
            LinkText(PhoneSetupSteps.SKIP, "setup-skip-notifications") { onConfirmStep(step) }
        }
        SetupStep.Pair -> {
            var code by rememberSaveable { mutableStateOf("") }
            var port by rememberSaveable { mutableStateOf("") }
            var connectPort by rememberSaveable { mutableStateOf("") }
            view.failure?.let { FooterNote(PhoneSetupCopy.failure(it).run { "$title. $body" }, Modifier.testTag("setup-pair-failure"), color = HanaTheme.colors.warn) }
            GroupCard {
                InputRow(PhoneSetupSteps.CODE, code, { code = it }, keyboardType = KeyboardType.Number, mono = true,
                    modifier = Modifier.testTag("setup-code"))
                InputRow(PhoneSetupSteps.PORT, port, { port = it }, keyboardType = KeyboardType.Number, mono = true,
                    modifier = Modifier.testTag("setup-port"))
                InputRow(PhoneSetupSteps.CONNECT_PORT, connectPort, { connectPort = it }, keyboardType = KeyboardType.Number, mono = true,
                    modifier = Modifier.testTag("setup-connect-port-input"))
            }
            Row {
                HanaButton(PhoneSetupSteps.PAIR, { onSubmit(code.trim(), port.trim().toIntOrNull() ?: 0) },
                    Modifier.testTag("setup-pair"), enabled = code.isNotBlank(), size = ButtonSize.Small)
                HanaButton(PhoneSetupSteps.action(step), { onStepAction(step) }, Modifier.padding(start = 8.dp),
                    kind = ButtonKind.Secondary, size = ButtonSize.Small)
            }
            connectPort.trim().toIntOrNull()?.let { p -> LinkText(PhoneSetupSteps.CONNECT, "setup-connect-port") { onConnectPort(p) } }
            LinkText(PhoneSetupCopy.NOTIFY_CODE_INVALID, "setup-pairing-channel", onOpenPairingChannel)
            if (headsUpLowered) LinkText(PhoneSetupSteps.HEADS_UP, "setup-heads-up", onOpenHeadsUp)
        }
        SetupStep.Accessibility -> {
            HanaButton(PhoneSetupSteps.action(step), { onStepAction(step) }, Modifier.testTag("setup-action"), size = ButtonSize.Small)
            LinkText(PhoneSetupSteps.RESTRICTED, "setup-app-info", onAppInfo)
            LinkText(PhoneSetupSteps.SKIP, "setup-skip-accessibility", onSkipAccessibility)
        }
        SetupStep.Connect -> {
            if (view.usbFallback) {
                listOf(BuiltinShellFix.RePair, BuiltinShellFix.OpenWirelessDebugging, BuiltinShellFix.OpenWifi).forEach { f ->
                    LinkText(PhoneSetupSteps.fix(f), "setup-fix-${f.name}") { onFailureFix(f) }
                }
            } else if (view.phase != SetupPhase.Working) {
                HanaButton(PhoneSetupSteps.action(step), { onStepAction(step) }, Modifier.testTag("setup-action"), size = ButtonSize.Small)
            }
            LinkText(PhoneSetupSteps.DIAGNOSTICS, "setup-diagnostics", onDiagnostics)
        }
        else -> HanaButton(PhoneSetupSteps.action(step), { onStepAction(step) }, Modifier.testTag("setup-action"), size = ButtonSize.Small)
    }
}

/** The line shown while the helper's start is being worked on. */
@Composable
internal fun WorkingLine(scanning: Boolean) {
    Text(if (scanning) PhoneSetupSteps.SCANNING else PhoneSetupSteps.WORKING, style = HanaType.caption,
        color = HanaTheme.colors.ink3, modifier = Modifier.padding(vertical = 4.dp).testTag("setup-working"))
}

/** The computer route: the command that starts the helper over USB, and how it comes back after a reboot. */
@Composable
internal fun UsbStartCard(restart: HelperRestart, command: String, onCopy: () -> Unit) {
    GroupCard(Modifier.testTag("setup-usb")) {
        Text(PhoneSetupSteps.USB_CARD, style = HanaType.body, modifier = Modifier.padding(12.dp))
        Text(command, fontFamily = FontFamily.Monospace, style = HanaType.caption, modifier = Modifier.padding(horizontal = 12.dp))
        HanaButton(PhoneSetupSteps.COPY, onCopy, Modifier.padding(12.dp), kind = ButtonKind.Tonal, size = ButtonSize.Small)
        FooterNote(PhoneSetupCopy.usageNote(restart), Modifier.padding(horizontal = 12.dp))
    }
}

/** A tappable accent line. */
@Composable
internal fun LinkText(text: String, tag: String, onClick: () -> Unit) {
    Text(
        text, color = HanaTheme.colors.accent, style = HanaType.caption,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 6.dp).testTag(tag),
    )
}
