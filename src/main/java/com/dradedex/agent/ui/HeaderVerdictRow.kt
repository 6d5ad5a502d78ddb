package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue

/** Value of the verdict row. */
internal fun headerVerdictRow(header: TimelineHeader): @Composable RowScope.() -> Unit = {
    RowValue(text = header.verdict)
}
