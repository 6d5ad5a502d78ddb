package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowActions
import com.dradedex.agent.ui.theme.HanaColors

/** The provider's connection rows: status, protocol, address and key. */
@Composable
internal fun ColumnScope.providerDetailGroupCard(state: ListState, provider: Provider, changingKey: MutableState<Boolean>, ui: ModelSetupUi) =
    ProviderDetailRows(state, provider, changingKey, ui)(this)

/** The first models of the provider and, past three, a row that lists them all. */
@Composable
internal fun ColumnScope.providerDetailModelsCard(
    list: List<ModelOption>,
    colors: HanaColors,
    actions: ProviderDetailActions,
    ui: ModelSetupUi,
    provider: Provider,
    using: MutableState<ModelOption?>,
) = ProviderModelsRows(list, colors, actions, ui, provider, using)(this)

/** The remove row; it only asks for confirmation. */
@Composable
internal fun ColumnScope.providerDetailDeleteCard(colors: HanaColors, confirmDelete: MutableState<Boolean>) =
    ProviderDeleteRow(colors, confirmDelete)(this)

/** The ChatGPT provider's connection: its sign-in state, and sign in or out. */
@Composable
internal fun ChatGptConnection(ui: ModelSetupUi, state: ListState, actions: ProviderDetailActions) {
    val signedIn = ui.chatGptAccount?.signedIn == true
    GroupCard {
        ListRow(title = ModelsCopy.STATUS, first = true, rowValue = { ChatGptConnectionRow(signedIn, state) })
        SignInActions(signedIn, actions)
    }
}

/** A provider reached through an account sign-in (xAI, OpenRouter): its state, and sign in or out. */
@Composable
internal fun AccountConnection(ui: ModelSetupUi, provider: Provider, state: ListState, actions: ProviderDetailActions) {
    val account = if (provider.signIn == "openrouter") ui.openRouterAccount else ui.xaiAccount
    val signedIn = account?.signedIn == true && (account.providerId == null || account.providerId == provider.id)
    GroupCard {
        ListRow(title = ModelsCopy.STATUS, first = true, rowValue = { AccountConnectionStatusRow(signedIn, state)(this) })
        SignInActions(signedIn, actions)
    }
}

@Composable
private fun SignInActions(signedIn: Boolean, actions: ProviderDetailActions) {
    RowActions {
        if (signedIn) {
            HanaButton(text = SIGN_OUT, onClick = actions.signOut, kind = ButtonKind.Text, size = ButtonSize.Small, modifier = Modifier.testTag("provider-sign-out"))
        } else {
            HanaButton(text = SIGN_IN, onClick = actions.signIn, size = ButtonSize.Small, modifier = Modifier.testTag("provider-sign-in"))
        }
    }
}

private const val SIGN_IN = "Sign in"
private const val SIGN_OUT = "Sign out"
