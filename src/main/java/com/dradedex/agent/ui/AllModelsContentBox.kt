/*
 * Lays out the all-models page as a column holding the top bar, a filter field, an optional
 * listing-status note and a scrolling model list. The caller passes in both the already filtered
 * list (shown) and the full one (all); this code only renders shown and hands both lists to the
 * footer. Typing writes straight into the filter state it receives, and each row gets the shared
 * using state.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dradedex.agent.R
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.SearchField
import com.dradedex.agent.ui.components.TopBar
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons

/** Body of the all-models page: top bar, filter field, listing status and the filtered model list with its footer. */
@Composable
internal fun BoxScope.AllModelsContentBox(
    provider: Provider,
    onBack: () -> Unit,
    state: ListState,
    colors: HanaColors,
    shown: List<ModelOption>,
    ui: ModelSetupUi,
    query: String,
    all: List<ModelOption>,
    actions: ProviderDetailActions,
    filter: MutableState<String>,
    using: MutableState<ModelOption?>,
) {
    // The navigation-bar and keyboard insets keep the field and list above the soft keyboard while
    // the filter is being typed.
    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars).windowInsetsPadding(WindowInsets.ime)) {
        TopBar(
            ModelsCopy.allModelsTitle(ModelsCopy.providerName(provider)),
            HanaIcons.back, onBack, stringResource(R.string.back), actions = { TopBarActions(actions, state) },
        )
        Box(
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
        ) { SearchField(filter.value, { filter.value = it }, ModelsCopy.FILTER_HINT, Modifier.testTag("all-models-filter")) }
        // Only Running and Failed show a note; any other state shows nothing here.
        if (state == ListState.Running) FooterNote(ModelsCopy.LISTING)
        else if (state is ListState.Failed) FooterNote(ModelSetupCopy.failed(state.message), color = colors.bad)
        // weight(1f) gives the list whatever height is left below the header.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Model ids serve as item keys, so two options with the same id would clash in the
            // lazy list.
            itemsIndexed(shown, key = { _, m -> m.id }) { _, m -> ModelOptionRow(m, shown, colors, ui, provider, using) }
            // The footer is added after the rows even when shown is empty.
            item { ListFooter(query, shown, all) }
        }
    }
}
