/*
 * Draws one tile row for the self-check entry. Its title and subtitle come from string resources,
 * it ends in a chevron, and a tap only calls onOpenSelfCheck.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.theme.HanaIcons

@Composable
internal fun ColumnScope.RecoveryScreenSelfCheckRow(
    onOpenSelfCheck: () -> Unit,
) {
    ListRow(
        HanaIcons.bug,
        stringResource(R.string.selfcheck_title),
        stringResource(R.string.selfcheck_row_sub),
        tile = true,
        onClick = onOpenSelfCheck,
        rowValue = { RowChevron() },
    )
}
