package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.R
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.RowValue

/** Value of the calls row: the model-call count. */
internal fun headerCallsRow(header: TimelineHeader): @Composable RowScope.() -> Unit = {
    RowValue(
        text = trPlural(R.plurals.times, header.modelCalls),
    )
}
