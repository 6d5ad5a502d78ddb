package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

@Composable
internal fun ColumnScope.PhoneOpsScreenRepairCard(
    onRepair: () -> Unit,
    status: SystemStatus,
    confirmUnpair: MutableState<Boolean>,
) {
    // Re-pair the phone helper.
    ListRow(HanaIcons.link, PhoneSetupCopy.REPAIR, PhoneSetupCopy.REPAIR_SUBTITLE,
        onClick = onRepair, tile = true,
        rowValue = { RowChevron() })

    // Unpair: enabled only while the helper is paired. The click only raises confirmUnpair so a
    // confirmation is asked first instead of acting immediately.
    val unpaired = status.builtinShell == BuiltinShellStatus.NotPaired
    // Any status other than NotPaired, failed states included, counts as paired here, so unpair
    // stays available.
    ListRow(HanaIcons.close, PhoneSetupCopy.UNPAIR, PhoneSetupCopy.UNPAIR_SUBTITLE,
        onClick = if (unpaired) null else ({ confirmUnpair.value = true }),
        tint = if (unpaired) HanaTheme.colors.ink3 else HanaTheme.colors.bad)
}
