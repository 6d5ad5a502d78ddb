package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.R
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.RowValue

/** Value of the item-count row: how many memory entries the run used. */
internal fun headerItemsRow(header: TimelineHeader): @Composable RowScope.() -> Unit = {
    RowValue(
        text = trPlural(R.plurals.items, header.usedMemory.size),
    )
}
