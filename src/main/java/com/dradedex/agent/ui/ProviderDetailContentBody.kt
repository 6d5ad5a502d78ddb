/*
 * Lays out the provider detail body as one vertical run of Compose sections, driven by the
 * provider, the model-list load state and the ui helper. The connection section is picked from the
 * provider's kind and sign-in. The model list, warning notes and retest button follow from list
 * and from ui's untested, unverified and retest results. The MutableState holders are owned by the
 * caller and handed to child sections unchanged, and the delete card always comes last.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.ui.components.BarIconButton
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons

/** Body of the provider detail content: connection section, model list, verification
 *  notes and the delete card. */
internal class ProviderDetailContentBody(
    private val provider: Provider,
    private val ui: ModelSetupUi,
    private val state: ListState,
    private val actions: ProviderDetailActions,
    private val list: List<ModelOption>,
    private val colors: HanaColors,
    private val changingKey: MutableState<Boolean>,
    private val using: MutableState<ModelOption?>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        GroupLabel(ModelsCopy.CONNECTION)
        // ChatGpt gets its own connection view. Any other kind uses the key card unless it is Xai
        // or signs in via "openrouter", and those two go to the account view.
        if (provider.kind == ProviderConfig.Kind.ChatGpt) {
            ChatGptConnection(ui, state, actions)
        } else if (provider.kind != ProviderConfig.Kind.Xai &&
            provider.signIn != "openrouter"
        ) {
            GroupCard { providerDetailGroupCard(state, provider, changingKey, ui) }
        } else {
            AccountConnection(ui, provider, state, actions)
        }
        (state as? ListState.Failed)?.let { FooterNote(ModelSetupCopy.failed(it.message), color = colors.bad) }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            GroupLabel(ModelsCopy.MODELS, Modifier.weight(1f))
            // Refresh is disabled only while state is Running, so a second load can't start before
            // the first ends.
            BarIconButton(HanaIcons.refresh, ModelsCopy.REFRESH, actions.refresh, enabled = state != ListState.Running)
        }
        // An empty list hides both the models card and its note.
        if (list.isNotEmpty()) {
            GroupCard { providerDetailModelsCard(list, colors, actions, ui, provider, using) }
            FooterNote(ModelsCopy.MODELS_NOTE)
        }
        // Untested wins over unverified for the warning note, but the retest button below still
        // shows whenever unverified is non-empty, even if untested is true.
        val untested = ui.untested(provider)
        val unverified = ui.unverified(provider)
        if (untested) {
            FooterNote(ModelsCopy.UNTESTED_NOTE, Modifier.testTag("provider-untested"), colors.warn)
        } else if (unverified.isNotEmpty()) {
            FooterNote(ModelsCopy.unverifiedNote(unverified), Modifier.testTag("provider-unverified"), colors.warn)
        }
        if (unverified.isNotEmpty()) {
            // Retest state is kept per provider id. With no entry (null), the button reads RETEST
            // and is enabled.
            val retest = ui.retest[provider.id]
            HanaButton(
                text = if (retest == ListState.Running) ModelSetupCopy.TESTING else ModelsCopy.RETEST,
                onClick = actions.retest,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("provider-retest"),
                kind = ButtonKind.Secondary,
                size = ButtonSize.Medium,
                enabled = retest != ListState.Running,
            )
            (retest as? ListState.Failed)?.let {
                FooterNote(it.message, Modifier.testTag("provider-retest-failed"), colors.bad)
            }
        }
        // An empty but non-null models list gets NO_LIST_NOTE unless untested. NOT_LISTED shows
        // only when models is null, list is empty and no load is running; with state Failed, it
        // appears under the failure note.
        if (provider.models?.isEmpty() == true && !untested) {
            FooterNote(ModelsCopy.NO_LIST_NOTE)
        } else if (provider.models == null && list.isEmpty() && state != ListState.Running) {
            FooterNote(ModelsCopy.NOT_LISTED)
        }
        GroupCard(Modifier.padding(top = 8.dp)) {
            providerDetailDeleteCard(colors, confirmDelete)
        }
    }
}
