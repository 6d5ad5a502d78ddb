package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.dradedex.agent.R
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.RowValue

/** Value of the expand/collapse row, chosen from the shared more/less state, followed by a chevron. */
internal fun headerToggleRow(moreState: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    RowValue(text = if (moreState.value) stringResource(R.string.collapse) else stringResource(R.string.expand))
    RowChevron()
}
