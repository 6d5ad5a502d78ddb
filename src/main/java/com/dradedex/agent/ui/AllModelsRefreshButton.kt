/*
 * Draws a refresh icon button that runs the provider's refresh action and stays disabled while the
 * list state is Running.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.BarIconButton
import com.dradedex.agent.ui.theme.HanaIcons

internal class AllModelsRefreshButton(
  private val actions: ProviderDetailActions,
  private val state: ListState,
) : SheetRow {
  @Composable
  override operator fun invoke(scope: RowScope) {
    // The button enables again once the state leaves Running, whether the listing succeeded or
    // failed.
    BarIconButton(
      HanaIcons.refresh,
      ModelsCopy.REFRESH,
      actions.refresh,
      enabled = state != ListState.Running,
    )
  }
}
