/*
 * Draws the note under the model list: a no-match message when a search query filters out every
 * model, otherwise a count of all models.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.ui.components.FooterNote

internal class ModelsFooterItem(
  private val query: String,
  private val shown: List<ModelOption>,
  private val all: List<ModelOption>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    FooterNote(
      when {
        // An empty query falls through to the count note, so zero models gives allModelsNote(0).
        query.isNotEmpty() && shown.isEmpty() -> ModelsCopy.NO_MATCH
        else -> ModelsCopy.allModelsNote(all.size)
      },
      modifier = Modifier.padding(top = 10.dp),
    )
  }
}
