/*
 * Picks the pill for the Android version row: unsupported (bad tone) when too old, else available
 * (plain) under a focus warning, else the meets-requirements text (ok). tooOld wins if both are
 * set.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dradedex.agent.R
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

@Composable
internal fun RowScope.PhoneOpsScreenSystemRow(
    tooOld: Boolean,
    focusWarning: Boolean,
) {
    if (tooOld) RowValue(stringResource(R.string.pill_unsupported), ValueTone.Bad)
    else if (focusWarning) RowValue(stringResource(R.string.pill_available), ValueTone.Plain)
    else RowValue(stringResource(R.string.settings_meets), ValueTone.Ok)
}
