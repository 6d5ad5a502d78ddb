package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue

/** Value of the optional detail row. */
internal fun headerDetailRow(detail: String): @Composable RowScope.() -> Unit = {
    RowValue(text = detail)
}
