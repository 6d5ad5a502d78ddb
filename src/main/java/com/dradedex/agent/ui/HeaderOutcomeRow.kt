package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dradedex.agent.R
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

/** Value of the outcome row, tinted when the outcome is the "succeeded" text. */
internal fun headerOutcomeRow(header: TimelineHeader): @Composable RowScope.() -> Unit = {
    RowValue(
        text = header.outcome,
        tone = if (header.outcome == stringResource(R.string.outcome_succeeded)) ValueTone.Ok else ValueTone.Plain,
    )
}
