package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The value slot of a row on the provider sheets, as an object that can be handed around. */
interface SheetRow {
    @Composable
    operator fun invoke(scope: RowScope)
}
