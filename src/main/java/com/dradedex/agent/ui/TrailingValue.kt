package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

/** A row's trailing value text. */
@Composable
fun RowScope.TrailingValue(value: String, tone: ValueTone = ValueTone.Plain) {
    RowValue(value, tone)
}
