package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.CapabilityTag
import com.dradedex.agent.ui.components.TagTone
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** The shape of row [index] of [count] rows in one card: the first and last round their outer corners. */
fun rowShape(index: Int, count: Int): Shape {
    val top = if (index == 0) 14.dp else 0.dp
    val bottom = if (index == count - 1) 14.dp else 0.dp
    return RoundedCornerShape(top, top, bottom, bottom)
}

/** One model of a provider: its id, the roles it fills, and a tap that uses it. */
@Composable
fun ModelRow(model: ModelOption, roles: List<ModelRole>, isFirst: Boolean, onUseModel: () -> Unit) {
    val colors = HanaTheme.colors
    Column(Modifier.fillMaxWidth().clickable(onClick = onUseModel).testTag("model-${model.id}")) {
        if (!isFirst) androidx.compose.material3.HorizontalDivider(color = colors.edge)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(model.id, style = HanaType.body, color = colors.ink, modifier = Modifier.weight(1f))
            for (role in roles) CapabilityTag(ModelsCopy.roleLabel(role), TagTone.Accent)
        }
    }
}

/** A model of the full list; tapping it asks which role to use it for. */
@Composable
internal fun LazyItemScope.ModelOptionRow(
    m: ModelOption,
    shown: List<ModelOption>,
    colors: HanaColors,
    ui: ModelSetupUi,
    provider: Provider,
    using: MutableState<ModelOption?>,
) {
    ModelRowItem(shown, shown, colors, ui, provider, using)(this, shown.indexOf(m))
}

/** The note under the full model list. */
@Composable
internal fun LazyItemScope.ListFooter(query: String, shown: List<ModelOption>, all: List<ModelOption>) {
    ModelsFooterItem(query, shown, all)(this)
}

/** The full list's top-bar action: refresh the listing. */
@Composable
internal fun RowScope.TopBarActions(actions: ProviderDetailActions, state: ListState) {
    AllModelsRefreshButton(actions, state)(this)
}
