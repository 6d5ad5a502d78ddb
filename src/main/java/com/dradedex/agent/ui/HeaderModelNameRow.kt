package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

/** Value of the model row: the model name, tinted when the run was collaborative. */
internal fun headerModelNameRow(modelName: String, header: TimelineHeader): @Composable RowScope.() -> Unit = {
    RowValue(
        text = modelName,
        tone = if (header.collaborative) ValueTone.Ok else ValueTone.Plain,
    )
}
