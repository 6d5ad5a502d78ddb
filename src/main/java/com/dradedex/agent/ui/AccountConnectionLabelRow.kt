/*
 * Renders a fixed label string as a sheet row value, passing no tone.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowValue

private class AccountConnectionLabelRow(private val label: String) : SheetRow {
  @Composable
  override operator fun invoke(scope: RowScope) { RowValue(label) }
}
