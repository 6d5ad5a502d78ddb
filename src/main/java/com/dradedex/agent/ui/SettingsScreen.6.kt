package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StateCard
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons

@Composable
private fun PhoneOpsPill(status: SystemStatus) {
  when {
    // Checked first, so devices below SDK 31 show unsupported whatever the shell and accessibility
    // state.
    status.sdkInt < 31 -> StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
    // Both conditions are required; either one missing gives the warning pill.
    status.builtinShell == BuiltinShellStatus.Running && status.accessibility == AccessibilityState.On ->
      StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
    else -> StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
  }
}

/**
 * Broken reuses the needs-attention text, and any state not listed reads as not prepared.
 */
internal fun sandboxValue(s: SandboxStatus): String = when (s) {
  is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
  is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
  is SandboxStatus.Broken -> tr(R.string.pill_needs_attention)
  else -> tr(R.string.sandbox_not_prepared)
}

@Composable
private fun StatusSummary(check: Prerequisites.Check, onProblem: (Problem) -> Unit) {
  // The focus leak is left out of the summary banner.
  val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
  // A check whose only problem is FocusMayLeak still shows the all-ready card, and only the first
  // remaining problem is reported even when several exist.
  if (problem == null) {
    StateCard(
      icon = HanaIcons.check,
      title = stringResource(R.string.all_ready),
      detail = stringResource(R.string.settings_all_ready_detail),
      tone = TileTone.Ok,
      modifier = Modifier.testTag("settings-status"),
    )
  } else {
    val copy = StatusCopy.banner(problem)
    // Blockers turn the banner red; any other problem only warns.
    val tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn
    // Both branches share the same test tag, so tests find the card in either state.
    StateCard(
      icon = HanaIcons.exclaim,
      title = copy.title,
      detail = copy.detail,
      tone = tone,
      modifier = Modifier.testTag("settings-status"),
      action = {
        HanaButton(copy.link, { onProblem(problem) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
      },
    )
  }
}
