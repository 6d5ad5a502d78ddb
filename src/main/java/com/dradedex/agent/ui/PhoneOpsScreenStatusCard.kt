/*
 * Builds the rows of the status card: accessibility, the phone helper (API 31 or later only),
 * notifications and the Android version. Each row turns part of the status into a value and a tone
 * through the copy helpers. A tap either sends a Problem to onProblem or opens notifications, and
 * rows with nothing to fix get a null onClick.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dradedex.agent.R
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.settings.notificationOverview
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons

@Composable
internal fun ColumnScope.PhoneOpsScreenStatusCard(
    status: SystemStatus,
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    onOpenNotifications: () -> Unit,
    androidRelease: String,
) {
    // The accessibility row can be tapped only if check.problems holds a Problem.Accessibility.
    // The first one found is passed to onProblem; otherwise onClick is null.
    val (aVal, aTone) = StatusCopy.accessibilityValue(status.accessibility)
    ListRow(HanaIcons.hand, stringResource(R.string.settings_a11y), stringResource(R.string.settings_a11y_sub),
        tile = true,
        onClick = check.problems.firstNotNullOfOrNull { it as? Problem.Accessibility }?.let { p -> { onProblem(p) } },
        rowValue = { PhoneOpsAccessibilityContent(aVal, aTone) })

    if (status.sdkInt >= 31) {
        val shell = status.builtinShell
        val (shValue, shTone) = PhoneSetupCopy.statusValue(shell)
        val shRecoverable = PhoneSetupCopy.canReconnect(shell)
        // A failed helper that can be reconnected shows the title for its failure reason as the
        // subtitle. Any other state, including a failure that cannot be reconnected, uses
        // statusLine, which also takes the USB debugging setting.
        val shLine = if (shRecoverable && shell is BuiltinShellStatus.Failed) PhoneSetupCopy.failure(shell.reason).title
                     else PhoneSetupCopy.statusLine(shell, status.usbDebugging)
        ListRow(HanaIcons.link, PhoneSetupCopy.ROW_TITLE, shLine,
            onClick = { onProblem(Problem.PhoneHelper(shell)) },
            rowValue = { PhoneOpsShellContent(shRecoverable, shValue, shTone) },
        )
    }

    val (nVal, nTone) = StatusCopy.notificationSummary(notificationOverview(status).summary)
    ListRow(HanaIcons.bell, StatusCopy.NOTIFICATIONS,
        stringResource(R.string.settings_notif_progress_sub),
        onClick = onOpenNotifications,
        rowValue = { PhoneOpsNotificationContent(nVal, nTone) })

    val tooOld = status.sdkInt < 31
    val focusWarning = Problem.FocusMayLeak in check.problems
    ListRow(HanaIcons.phone, stringResource(R.string.settings_system_version),
        when {
            focusWarning -> stringResource(R.string.settings_android_focus, androidRelease)
            else -> stringResource(R.string.settings_android, androidRelease)
        },
        onClick = when {
            // tooOld is checked first, so a device below API 31 reports SystemTooOld even when
            // FocusMayLeak is also listed.
            tooOld -> ({ onProblem(Problem.SystemTooOld) })
            focusWarning -> ({ onProblem(Problem.FocusMayLeak) })
            else -> null
        },
        rowValue = { PhoneOpsScreenSystemRow(tooOld, focusWarning) },
    )
}
