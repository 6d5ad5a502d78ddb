package com.dradedex.agent.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ChatGptSignIns
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.ui.theme.HanaType
import com.dradedex.agent.voice.SystemSpeech

private val ModelIdStyle: TextStyle = HanaType.body.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Medium)

@Composable
fun ModelSetupScreen(store: ProviderStore, connected: Boolean, onBack: () -> Unit, onDone: () -> Unit, onExtra: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val model = remember {
        val app = context.applicationContext as? HanaApp
        // Without the app's shared sign-in, one bound to this screen's scope is used.
        val signIn = app?.chatGptSignIn ?: ChatGptSignIns(scope)
        ModelSetupViewModel(
            store,
            scope,
            browser = AndroidSignInBrowser(context.applicationContext),
            signIns = signIn,
            speech = (context.applicationContext as? HanaApp)?.speech,
            capabilityForProbe = {
                val silent = (context.applicationContext as? HanaApp)
                    ?.speech?.systemSilent?.value ?: false
                SystemSpeech.capability(context.applicationContext, silent)
            },
        )
    }
    val state by model.state.collectAsState()
    // Transient screen state survives rotation.
    var kind by rememberSaveable { mutableStateOf<ModelRole?>(null) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var adding by rememberSaveable { mutableStateOf(false) }
    var account by rememberSaveable { mutableStateOf<SignInKind?>(null) }

    // Once a sign-in has produced a provider, open that provider's page.
    LaunchedEffect(state.signedInProvider) {
        // Runs again only when the signed-in provider changes; null means nothing to open.
        val name = state.signedInProvider ?: return@LaunchedEffect
        account = null
        kind = null
        editingId = name
        adding = false
        // Called after the navigation state is set, so the provider page is already chosen when
        // the model hears it was shown.
        model.signedInShown()
    }

    // Close the ChatGPT sheet once its sign-in has finished.
    LaunchedEffect(state.chatGptAccount?.signedIn, state.chatGptSignIn) {
        // Only the ChatGPT sheet is closed here, and only once no sign-in is still in progress.
        if (account == SignInKind.ChatGpt && state.chatGptAccount?.signedIn == true && state.chatGptSignIn == ListState.Idle) {
            account = null
        }
    }

    // If the id is no longer among the providers, this is null and the screen falls through to the
    // picker or the main page.
    val provider = editingId?.let { id -> state.providers.firstOrNull { it.id == id } }
    // Copied into a local val so the lambdas below capture a non-null role instead of re-reading
    // the delegated state.
    val editingKind = kind
    // Order sets priority: an open provider page wins over the role picker, which wins over the
    // main setup page.
    when {
        provider != null -> {
            LaunchedEffect(provider.id) { model.ensureListed() }
            // Only xAI providers and those signed in through OpenRouter have an account; for the
            // rest the sign-in, sign-out and account-page actions do nothing.
            val signInOf = when {
                provider.kind == ProviderConfig.Kind.Xai -> SignInKind.Xai
                provider.signIn == "openrouter" -> SignInKind.OpenRouter
                else -> null
            }
            val actions = ProviderDetailActions(
                { model.refreshModels(provider) },
                { id -> model.setDefaultModel(provider, id) },
                {
                    model.removeProvider(provider)
                    editingId = null
                    adding = false
                },
                { role, id -> model.assign(role, provider, id) },
                { id, enabled -> model.setModelEnabled(provider, id, enabled) },
                { adding = true },
                { model.testProvider(provider) },
                {
                    // Opens the sheet and, for kinds tied to an account, starts that sign-in at
                    // once.
                    signInOf?.let {
                        account = it
                        it.account?.let(model::signInWithAccount)
                    }
                },
                { if (signInOf != null) model.signOutAccount(provider) },
                { signInOf?.account?.let { openAccountPage(context, it) } },
                { model.editProvider(provider) },
            )
            // The full model list sits inside the provider page, so back closes the list first and
            // the provider second.
            if (adding) {
                BackHandler { adding = false }
                AllModelsContent(state, provider, actions) { adding = false }
            } else {
                BackHandler { editingId = null }
                ProviderDetailContent(state, provider, actions) { editingId = null }
            }
        }
        editingKind != null -> {
            BackHandler { kind = null }
            // Keyed on the role, so every opening of the picker for a role drops any earlier
            // manual pick.
            LaunchedEffect(editingKind) {
                model.ensureListed()
                model.clearManualPick()
            }
            RolePickerContent(state, editingKind, RolePickerActions(
                { providerId, modelId ->
                    model.pickModel(editingKind, providerId, modelId)
                    kind = null
                },
                { providerId, modelId -> model.pickMainBackup(providerId, modelId) },
                { providerId, modelId ->
                    model.pickBackup(editingKind, providerId, modelId)
                    kind = null
                },
                {
                    model.choose(editingKind, it)
                    kind = null
                },
                {
                    model.openForm()
                    kind = null
                },
            )) { kind = null }
        }
        else -> {
            if (state.chatGptWelcome) ChatGptWelcome(model::dismissChatGptWelcome)
            BackHandler(onBack = onBack)
            ModelSetupContent(state, connected, ModelSetupActions(
                model::selectPreset,
                model::setKind,
                model::setBaseUrl,
                model::setApiKey,
                model::setModel,
                model::setManual,
                model::setName,
                model::testAndSave,
                model::saveWithoutTest,
                model::openForm,
                model::closeForm,
                {
                    editingId = it
                    adding = false
                },
                { kind = it },
                onExtra,
                onDone,
                { account = it },
                model::setReasoningEffort,
                model::setModelContext,
            ), onBack)
        }
    }

    // The sheet is drawn after the page content, on top of whichever page is showing.
    account?.let { kind ->
        SignInSheet(state, kind, SignInSheetActions(
            { it.account?.let(model::signInWithAccount) ?: model.signInWithChatGpt() },
            { if (it.account != null) model.cancelAccountSignIn() else model.cancelChatGptSignIn() },
            {
                account = null
                editingId = null
                kind = null
                model.finishSignIn(it)
            },
            {
                // Leaving the sheet also stops a ChatGPT sign-in that has not returned to idle.
                if (state.chatGptSignIn != ListState.Idle) model.cancelChatGptSignIn()
                account = null
            },
        ))
    }
}
