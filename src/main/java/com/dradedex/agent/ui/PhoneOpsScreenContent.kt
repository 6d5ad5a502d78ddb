/*
 * Lays out the phone operations screen inside a column: a labelled status card always, then, on
 * API 31 or later, a labelled card for re-pairing or unpairing the phone helper, plus a footer
 * note. The callbacks and the confirmUnpair flag are handed straight to the child cards; the
 * caller owns them.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.dradedex.agent.R
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel

@Composable
internal fun ColumnScope.PhoneOpsScreenContent(
    status: SystemStatus,
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    onOpenNotifications: () -> Unit,
    androidRelease: String,
    onRepair: () -> Unit,
    confirmUnpair: MutableState<Boolean>,
) {
    GroupLabel(stringResource(R.string.settings_status))
    GroupCard { PhoneOpsScreenStatusCard(status, check, onProblem, onOpenNotifications, androidRelease) }

    // Below API 31 the channel section and its footer note are left out entirely.
    if (status.sdkInt >= 31) {
        GroupLabel(stringResource(R.string.phone_channel))
        GroupCard { PhoneOpsScreenRepairCard(onRepair, status, confirmUnpair) }
        FooterNote(PhoneSetupCopy.usageNote(status.helperRestart))
    }
}
