/*
 * Renders one model entry of a lazy list as a clipped surface box that holds a ModelRow. The index
 * picks the model from items, but the row shape is computed against the size of shown, so the two
 * lists are expected to line up. Tapping use writes the model into the usingDelegate state, which
 * is held outside this class.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.theme.HanaColors

internal class ModelRowItem(
  private val items: List<ModelOption>,
  private val shown: List<ModelOption>,
  private val colors: HanaColors,
  private val ui: ModelSetupUi,
  private val provider: Provider,
  private val usingDelegate: MutableState<ModelOption?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val model = items[index]
    val container = Modifier
      .fillMaxWidth()
      .clip(rowShape(index, shown.size))
      .background(colors.surface)
    Box(modifier = container, contentAlignment = Alignment.TopStart) {
      // Roles are looked up by provider id and model id on each composition.
      val roles = ui.rolesOf(provider.id, model.id)
      ModelRow(
        model = model,
        roles = roles,
        isFirst = index == 0,
        onUseModel = { usingDelegate.value = model },
      )
    }
  }
}
