/*
 * Renders the body of the models group card, with the first three models as ModelRow entries
 * carrying ui.rolesOf for this provider, plus a view-all row when more models exist. Tapping a
 * model stores it in the shared using state, and tapping view-all calls actions.showAll.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaColors


/**
 * 「模型」GroupCard 体内容：前 3 个 [ModelRow]，超过 3 个时再补一行 [ModelsCopy.viewAll] 的 [ListRow]。
 */
internal class ProviderModelsRows(
    private val list: List<ModelOption>,
    private val colors: HanaColors,
    private val actions: ProviderDetailActions,
    private val ui: ModelSetupUi,
    private val provider: Provider,
    private val using: MutableState<ModelOption?>,
) {

    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        list.take(3).forEachIndexed { count, model ->
            val rolesOf = ui.rolesOf(provider.id, model.id)
            // Only the first model row gets isFirst = true.
            val isFirst = count == 0
            // The handler is keyed on model, so it is rebuilt when the model at this position
            // changes, and it writes that model into using.
            val onClick = remember(model) { { using.value = model } }
            ModelRow(model, rolesOf, isFirst, onClick)
        }
        // With five models this shows three rows plus viewAll(5), while exactly three models add
        // no extra row.
        if (list.size > 3) {
            ListRow(
                leadingIcon = null,
                title = ModelsCopy.viewAll(list.size),
                subtitle = null,
                tint = colors.accent,
                onClick = actions.showAll,
                drill = true,
            )
        }
    }
}
