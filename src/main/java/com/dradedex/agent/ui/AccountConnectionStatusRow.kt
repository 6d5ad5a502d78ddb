/*
 * Shows the account connection state in a sheet row by choosing one message and tone from the
 * sign-in flag and the model listing state.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

internal class AccountConnectionStatusRow(
  private val signedIn: Boolean,
  private val state: ListState,
) : SheetRow {
  @Composable override operator fun invoke(scope: RowScope) {
    // Order matters: signed-out wins even while listing runs or has failed, and any state not
    // matched above reads as signed in.
    when {
      !signedIn -> RowValue(ModelsCopy.CHATGPT_SIGNED_OUT, ValueTone.Warn)
      state == ListState.Running -> RowValue(ModelsCopy.LISTING)
      state is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
      else -> RowValue(ModelsCopy.CHATGPT_SIGNED_IN, ValueTone.Ok)
    }
  }
}
