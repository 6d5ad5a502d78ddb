package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

/** The row's value slot: listing, failed or connected, following the list state. */
@Composable
internal fun RowScope.ProviderStatusRow(state: ListState) {
    // Any state other than Running or Failed reads as connected.
    when (state) {
        ListState.Running -> RowValue(ModelsCopy.LISTING)
        is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
        else -> RowValue(ModelsCopy.CONNECTED, ValueTone.Ok)
    }
}
