/*
 * Builds the model-setup screens in Compose, from adding a provider to picking a model for each
 * role. ModelSetupScreen creates one ModelSetupViewModel, collects its ModelSetupUi state and
 * keeps saveable navigation state: the role being picked, the open provider, whether that
 * provider's full list is showing, and the open sign-in sheet. These values choose one page: the
 * provider detail or its full model list first, then the role picker, else the main setup content,
 * with the sign-in sheet drawn over whichever is shown. Each page gets a bundle of callbacks that
 * forward to the view model and reset navigation state. The rest of the composables only draw from
 * the ModelSetupUi snapshot, and ModelsScreen and SpeechModelScreen reuse the screen for Settings.
 */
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
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradedex.agent.settings.Provider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.MnnPocketBentoCard
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.PageBackground
import com.dradedex.agent.ui.components.ProgressDots
import com.dradedex.agent.ui.components.TopBar
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.SelectChip
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.graphics.Color
import com.dradedex.agent.settings.ModelContextSettings
import com.dradedex.agent.ui.components.RowChevron
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import com.dradedex.agent.settings.RoleChoice
import java.util.Locale
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.text.font.FontFamily
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.ui.components.CapabilityTag
import com.dradedex.agent.ui.components.TagTone
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.RadioRow
import com.dradedex.agent.voice.DoubaoProtocol
import com.dradedex.agent.voice.SpeechChoice
import com.dradedex.agent.voice.SpeechSettings
import com.dradedex.agent.ui.components.InputRow
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.SegmentedControl
import com.dradedex.agent.ui.components.ValueTone
import com.dradedex.agent.ui.theme.HanaColors

/**
 * Entry composable. `connected` is passed to ModelSetupContent as its onboarding flag, so true
 * gives the onboarding layout with the pinned Next footer and false gives the Settings layout.
 * `onDone` is wired as that footer's Next action, and `onExtra` as the speech row's click, which
 * is hidden when it is null.
 */
@Composable
fun ModelSetupScreen(store: ProviderStore, connected: Boolean, onBack: () -> Unit, onDone: () -> Unit, onExtra: (() -> Unit)? = null) {
    // Scope tied to this composable's stay in composition; anything launched on it is cancelled
    // once ModelSetupScreen leaves composition, and the fallback sign-in below is built on it too.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no keys, so the view model is built once per entry into composition; a later
    // different `store` argument does not rebuild it.
    val model = remember {
        // Safe cast: if the application object is not a HanaApp, the shared sign-in and speech are
        // both unavailable, and speech below becomes null.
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
    // Kept as a State object as well as delegated, so closeSignInPage can read ui.value at click
    // time instead of a snapshot captured when the lambda was built.
    val ui = model.state.collectAsState()
    val state by ui
    // Transient screen state survives rotation.
    val pickingRole = rememberSaveable { mutableStateOf<ModelRole?>(null) }
    // Each navigation value is kept as a MutableState holder plus a delegated var, so local
    // lambdas write through the var while helpers such as openKeyForm and pickManualForRole write
    // the same holder.
    var kind by pickingRole
    val openProviderId = rememberSaveable { mutableStateOf<String?>(null) }
    var editingId by openProviderId
    var adding by rememberSaveable { mutableStateOf(false) }
    val signInPage = rememberSaveable { mutableStateOf<SignInKind?>(null) }
    var account by signInPage

    // Once a sign-in has produced a provider, open that provider's page.
    LaunchedEffect(state.signedInProvider) {
        // Runs only when signedInProvider changes to a non-null id. Example: an account sign-in
        // ends with provider id "p1": the sheet and role picker close, editingId becomes "p1" and
        // adding is cleared, so the detail page opens rather than the full model list.
        val name = state.signedInProvider ?: return@LaunchedEffect
        account = null
        kind = null
        editingId = name
        adding = false
        // Reported last, after all navigation state is set, so the view model learns the provider
        // page has been opened.
        model.signedInShown()
    }

    // Close the ChatGPT sheet once its sign-in has finished.
    LaunchedEffect(state.chatGptAccount?.signedIn, state.chatGptSignIn) {
        // Only the ChatGPT sheet is closed here, and only when its account reports signed in and
        // its sign-in flow is back to Idle; the effect reruns whenever either key changes. Other
        // account sheets are closed by the effect above.
        if (account == SignInKind.ChatGpt && state.chatGptAccount?.signedIn == true && state.chatGptSignIn == ListState.Idle) {
            account = null
        }
    }

    // The provider is looked up by id in the current list; a saved id whose provider no longer
    // exists yields null, and the screen falls through to the role picker or main content.
    val provider = openProviderIdOf(openProviderId)?.let { id -> state.providers.firstOrNull { it.id == id } }
    val editingKind = pickingRoleOf(pickingRole)
    // Branch order sets priority: with both a provider id and a role set, the provider page wins.
    when {
        provider != null -> {
            // Keyed on the provider id, so listing is ensured once per provider page opened, not
            // on every recomposition.
            LaunchedEffect(provider.id) { model.ensureListed() }
            // Only xAI-kind providers and providers whose signIn is "openrouter" map to an account
            // kind; for every other provider the sign-in, sign-out and account-page callbacks
            // below do nothing.
            val signInOf = when {
                provider.kind == ProviderConfig.Kind.Xai -> SignInKind.Xai
                provider.signIn == "openrouter" -> SignInKind.OpenRouter
                else -> null
            }
            // Arguments are positional, so their order must match the ProviderDetailActions
            // constructor: refresh, key change, removal, use-as-role, vision flag, open full list,
            // retest, sign in, sign out, account page, use as main.
            val actions = ProviderDetailActions(
                { refreshProvider(model, provider) },
                { key -> model.changeKey(provider.id, key) },
                {
                    // After removal both flags are cleared, so the screen returns to the main
                    // content instead of a page for a provider that no longer exists.
                    model.removeProvider(provider)
                    editingId = null
                    adding = false
                },
                { role, id -> pickProviderModel(model, provider, role, id) },
                { id, vision -> setProviderModelVision(model, provider, id, vision) },
                { adding = true },
                { retestProvider(model, provider) },
                {
                    // Opens the sheet for the mapped kind and, when that kind has an account,
                    // starts its sign-in at once instead of waiting for the sheet's start button.
                    signInOf?.let {
                        account = it
                        it.account?.let(model::signInWithAccount)
                    }
                },
                { if (signInOf != null) model.signOutAccount(provider) },
                { signInOf?.let { openAccountPage(context, it) } },
                { useProviderAsMain(model, provider) },
            )
            // The full model list sits on top of the detail page: back from the list returns to
            // the detail, back from the detail closes the provider.
            if (adding) {
                BackHandler { adding = false }
                AllModelsContent(state, provider, actions) { adding = false }
            } else {
                BackHandler { editingId = null }
                ProviderDetailContent(state, provider, actions) { editingId = null }
            }
        }
        // The role picker branch, reached only when no provider page is open.
        editingKind != null -> {
            BackHandler { kind = null }
            // Keyed on the role, so switching to another role lists providers again and drops any
            // manual pick left from the previous role.
            LaunchedEffect(editingKind) {
                model.ensureListed()
                model.clearManualPick()
            }
            // Positional actions: direct pick, manual pick, backup pick, a fixed choice such as
            // off or same as main, and the add-provider row. Every one except the manual pick
            // closes the picker immediately; the manual pick closes it only from its completion
            // callback.
            RolePickerContent(state, editingKind, RolePickerActions(
                { providerId, modelId ->
                    model.pickModel(editingKind, providerId, modelId)
                    kind = null
                },
                { providerId, modelId -> pickManualForRole(model, editingKind, pickingRole, providerId, modelId) },
                { providerId, modelId ->
                    model.pickBackup(editingKind, providerId, modelId)
                    kind = null
                },
                {
                    model.choose(editingKind, it)
                    kind = null
                },
                {
                    // The add form is part of the main content, so the form opens first and then
                    // the picker is closed to reveal it.
                    model.openForm()
                    kind = null
                },
            )) { kind = null }
        }
        else -> {
            // Drawn before the page so it appears over the main content whenever the state asks
            // for it.
            if (state.chatGptWelcome) ChatGptWelcome(model::dismissChatGptWelcome)
            BackHandler(onBack = onBack)
            // Positional ModelSetupActions: the form setters and save calls go straight to the
            // view model, while provider opening, role picking and sign-in opening only change
            // this screen's navigation state.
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
                    // Opening a provider from the main content always lands on its detail page,
                    // never on a leftover full-model list.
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

    // Composed after the page branches and read from its own state, so the sheet stays up while
    // the page underneath changes.
    signInPageOf(signInPage)?.let { sheetKind ->
        SignInSheet(state, sheetKind, SignInSheetActions(
            { it.account?.let(model::signInWithAccount) ?: model.signInWithChatGpt() },
            { if (it.account != null) model.cancelAccountSignIn() else model.cancelChatGptSignIn() },
            { openKeyForm(model, signInPage, openProviderId, pickingRole, it) },
            {
                // A running ChatGPT sign-in is cancelled before the page closes; closeSignInPage
                // then reads the latest state to decide whether a failure may be dismissed.
                if (state.chatGptSignIn != ListState.Idle) model.cancelChatGptSignIn()
                closeSignInPage(model, signInPage, ui)
            },
        ))
    }
}

// State readers and writers and the callbacks that the setup UI wires to the view model.

// Which role the picker dialog is editing.
private fun pickingRoleOf(pickingRole: MutableState<ModelRole?>): ModelRole? = pickingRole.value

/**
 * Reading the value here in composition subscribes the caller, so a change recomposes the screen.
 */
private fun openProviderIdOf(openProviderId: MutableState<String?>): String? = openProviderId.value

/**
 * Returns whether the delete confirmation dialog is up; ProviderDetailContent reads this to show
 * it.
 */
private fun isConfirmingRemove(confirmingRemove: MutableState<Boolean>): Boolean = confirmingRemove.value

/**
 * Sets the delete confirmation flag; false closes the dialog.
 */
private fun setConfirmingRemove(confirmingRemove: MutableState<Boolean>, value: Boolean) {
    confirmingRemove.value = value
}

/**
 * The sign-in sheet to show, or null for none.
 */
private fun signInPageOf(signInPage: MutableState<SignInKind?>): SignInKind? = signInPage.value

/**
 * Forwards a refresh for this provider's id.
 */
private fun refreshProvider(viewModel: ModelSetupViewModel, provider: Provider) {
    viewModel.refresh(provider.id)
}

private fun changeProviderKey(viewModel: ModelSetupViewModel, provider: Provider, key: String) {
    viewModel.changeKey(provider.id, key)
}

// Forget the provider, then close its page and the remove confirmation.
private fun removeProvider(
    viewModel: ModelSetupViewModel,
    provider: Provider,
    openProviderId: MutableState<String?>,
    confirmingRemove: MutableState<Boolean>,
) {
    // The provider is forgotten first, then its page and the removal confirmation are closed.
    viewModel.removeProvider(provider.id)
    openProviderId.value = null
    setConfirmingRemove(confirmingRemove, false)
}

/**
 * Picks the model for the role on this provider directly, with no probe.
 */
private fun pickProviderModel(viewModel: ModelSetupViewModel, provider: Provider, role: ModelRole, model: String) {
    viewModel.pick(role, provider.id, model)
}

private fun setProviderModelVision(viewModel: ModelSetupViewModel, provider: Provider, model: String, vision: Boolean) {
    viewModel.setModelVision(provider.id, model, vision)
}

/**
 * Asks the view model to test this provider again by id.
 */
private fun retestProvider(viewModel: ModelSetupViewModel, provider: Provider) {
    viewModel.retest(provider.id)
}

// Account kinds open their sign-in page; no kind means the ChatGPT sign-in.
private fun signIn(kind: SignInKind?, viewModel: ModelSetupViewModel, signInPage: MutableState<SignInKind?>) {
    // Only an account kind opens the sheet, and opening it does not start that sign-in; with no
    // kind the ChatGPT sign-in starts without any sheet.
    if (kind != null) {
        signInPage.value = kind
    } else {
        viewModel.signInWithChatGpt()
    }
}

/**
 * Account kinds and ChatGPT have separate sign-out calls, both given the provider id.
 */
private fun signOut(kind: SignInKind?, viewModel: ModelSetupViewModel, provider: Provider) {
    if (kind != null) {
        viewModel.signOutAccount(provider.id)
    } else {
        viewModel.signOutChatGpt(provider.id)
    }
}

// Opens the account page of the sign-in kind; no kind means ChatGPT usage.
private fun openAccountPage(context: Context, kind: SignInKind?) {
    // Maps the kind to its account page and opens it through openInBrowser; both ChatGpt and null
    // fall to the last branch.
    openInBrowser(
        context,
        when (kind) {
            SignInKind.Xai -> "https://accounts.x.ai"
            SignInKind.OpenRouter -> "https://openrouter.ai/settings/keys"
            else -> "https://chatgpt.com/settings/usage"
        },
    )
}

/**
 * Makes this provider the main role's source, by id.
 */
private fun useProviderAsMain(viewModel: ModelSetupViewModel, provider: Provider) {
    viewModel.useAsMain(provider.id)
}

// The main role's picker stays open after a pick; other roles close it.
private fun pickForRole(
    role: ModelRole,
    viewModel: ModelSetupViewModel,
    ui: State<ModelSetupUi>,
    pickingRole: MutableState<ModelRole?>,
    pid: String,
    model: String,
) {
    // probeBeforePick decides whether the model is probed first through pickManual, with closing
    // deferred to its callback, or picked at once. Example: Light without a probe is picked and
    // the picker closes at once; Main with a probe is probed and the picker stays open either way.
    if (ui.value.probeBeforePick(role, pid)) {
        viewModel.pickManual(role, pid, model) {
            if (role != ModelRole.Main) {
                pickingRole.value = null
            }
        }
    } else {
        viewModel.pick(role, pid, model)
        if (role != ModelRole.Main) {
            pickingRole.value = null
        }
    }
}

/**
 * Unlike pickForRole, the picker closes for every role, Main included, but only when pickManual
 * calls back.
 */
private fun pickManualForRole(
    viewModel: ModelSetupViewModel,
    role: ModelRole,
    pickingRole: MutableState<ModelRole?>,
    pid: String,
    model: String,
) {
    viewModel.pickManual(role, pid, model) {
        pickingRole.value = null
    }
}

// Leaves the sign-in page for the API-key form, pre-set to the kind's key flavor when it has one.
private fun openKeyForm(
    viewModel: ModelSetupViewModel,
    signInPage: MutableState<SignInKind?>,
    openProviderId: MutableState<String?>,
    pickingRole: MutableState<ModelRole?>,
    kind: SignInKind,
) {
    // All three navigation values are cleared so that the main content, which holds the form, is
    // the page shown.
    signInPage.value = null
    openProviderId.value = null
    pickingRole.value = null
    // The form is opened before the preset is chosen, so the preset lands in the open form; kinds
    // without a key preset leave the form's current preset as it is.
    viewModel.openForm()
    val keyPreset = kind.keyPreset
    if (keyPreset != null) {
        viewModel.selectPreset(keyPreset)
    }
}

// Closes the sign-in page; a failure is only dismissed once no sign-in is running.
private fun closeSignInPage(
    viewModel: ModelSetupViewModel,
    signInPage: MutableState<SignInKind?>,
    ui: State<ModelSetupUi>,
) {
    // The sheet always closes. A failure is dismissed only when no account sign-in is running, so
    // a running sign-in keeps its state for when the sheet is opened again.
    signInPage.value = null
    if (!ui.value.accountSignIn.running) {
        viewModel.dismissAccountFailure()
    }
}

/**
 * The model setup page, shared by onboarding (with a pinned Next footer) and Settings.
 */
@Composable
fun ModelSetupContent(
    ui: ModelSetupUi,
    onboarding: Boolean,
    actions: ModelSetupActions,
    onBack: () -> Unit,
) {
    // Colors and the focus manager are read once per composition from the theme and composition
    // locals.
    val colors = HanaTheme.colors
    val focusManager = LocalFocusManager.current
    // Drop focus once the provider form closes.
    LaunchedEffect(ui.showForm) {
        if (!ui.showForm) focusManager.clearFocus()
    }
    // With no provider yet, picking a role opens the add form instead of the role picker.
    val onPick: (ModelRole) -> Unit = { role ->
        if (ui.providers.isEmpty()) actions.openForm() else actions.pickRole(role)
    }

    PageBackground {
        Column(
            Modifier
                .fillMaxSize()
                // Keep the content above the navigation bar.
                .windowInsetsPadding(WindowInsets.navigationBars)
                // Lift the whole page — top bar included — above the keyboard when it opens.
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            // The title depends on the layout, while the back arrow and its label are the same in
            // both.
            TopBar(if (onboarding) ModelSetupCopy.TITLE else ModelsCopy.TITLE, HanaIcons.back, onBack, stringResource(R.string.back))
            // The body scrolls and takes the space left after the top bar and the footer.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                // Onboarding order is lead text, providers, roles and a note; Settings reverses to
                // roles then providers.
                if (onboarding) {
                    // Lead line, providers, roles, then a closing note.
                    Text(
                        ModelSetupCopy.LEAD,
                        color = colors.ink2,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                    ProvidersSection(ui, actions)
                    // Onboarding passes no speech callback and leaves the context callback at its
                    // null default, so neither the speech row nor the context-window control
                    // appears there.
                    RolesSection(ui, onPick, actions.setReasoningEffort, null)
                    FooterNote(ModelSetupCopy.ONBOARDING_NOTE)
                } else {
                    // Settings: roles first, then providers.
                    Spacer(Modifier.height(4.dp))
                    // Settings passes both callbacks, so the speech row appears whenever
                    // openSpeech is set and the main card gets its context control.
                    RolesSection(ui, onPick, actions.setReasoningEffort, actions.openSpeech, actions.setModelContext)
                    ProvidersSection(ui, actions)
                    MnnPocketBentoCard()
                }
                // Bottom gap so the last item clears the footer or the screen edge when scrolled
                // to the end.
                Spacer(Modifier.height(16.dp))
            }
            // Onboarding's Next footer, pinned below the scrolling body; shown only while the keyboard
            // is closed.
            val showFooter = onboarding && WindowInsets.ime.getBottom(LocalDensity.current) == 0
            if (showFooter) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                ) {
                    // Three onboarding steps; this one is the model step.
                    ProgressDots(
                        3,
                        Onboarding.dot(OnboardingStep.Model),
                        Modifier.padding(bottom = 14.dp),
                    )
                    // Next calls the caller's done action and stays disabled until the state
                    // reports canNext.
                    HanaButton(
                        ModelSetupCopy.NEXT, actions.next,
                        Modifier.fillMaxWidth().testTag("setup-next"),
                        enabled = ui.canNext,
                    )
                }
            }
        }
    }

}

// This file holds one part of the top-level functions of ModelSetupScreen.kt.
// This part draws the add-provider form: its header, the collapsible preset
// chips, the notices, the test and save buttons, and the untested-save dialog.
// Used here, declared elsewhere in the file:
// private fun FreeModelsBentoSelector(preset: String, onSelect: (String) -> Unit)
// private fun FreeModelGuideNotice(preset: String)
// private fun PresetSuggestion(form: AddForm, label: String, onClick: () -> Unit)

@Composable
internal fun AddProviderForm(
    ui: ModelSetupUi,
    actions: ModelSetupActions,
) {
    // The form state comes from the same ModelSetupUi snapshot, so every edit goes through actions
    // and returns as a new form.
    val colors = HanaTheme.colors
    val context = LocalContext.current
    val form = ui.form
    // Starts false and is handed to AddProviderFormSection as its `shown` flag; while it stays
    // false, only custom presets get an editable name field.
    val formSectionState = remember { mutableStateOf(false) }
    // Plain remember, not saveable, so a pending untested-save confirmation closes on rotation.
    var confirmUntested by remember { mutableStateOf(false) }
    // A preset counts as free only by exact label match with these two strings; the bento cards
    // and the chip loop use the same literals, so all three places must change together.
    val freePresetSelected = form.preset == "AMD (中国站)" || form.preset == "Agnes AI (中国站)"
    // The saveable initial value is computed once: expanded unless a free preset was selected at
    // first composition. Later preset changes do not reset it; only the toggle row, the bento
    // cards and the free chips change it.
    var allPresetsExpanded by rememberSaveable { mutableStateOf(!freePresetSelected) }

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupLabel(ModelsCopy.ADD_PROVIDER, Modifier.weight(1f))
        // The cancel link appears only when a provider already exists; with none, the form is how
        // the user starts, so it cannot be closed here.
        if (ui.providers.isNotEmpty()) {
            Text(
                ModelSetupCopy.CANCEL,
                modifier = Modifier.clickable(onClick = actions.closeForm)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                color = colors.accent,
                fontSize = 13.sp,
            )
        }
    }

    // Free channels shown as a bento grid; picking one collapses the full preset list.
    FreeModelsBentoSelector(form.preset) {
        actions.selectPreset(it)
        // Collapsing after the pick hides the long preset list so the free preset's guide notice
        // and fields follow the cards directly.
        allPresetsExpanded = false
    }

    val presetSectionShape = RoundedCornerShape(12.dp)
    // Clip comes before clickable so the ripple stays inside the rounded shape; the inner padding
    // comes last so the whole card area takes the tap.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 10.dp)
            .cardSurface(colors, presetSectionShape).border(0.5.dp, colors.edge, presetSectionShape)
            .clip(presetSectionShape)
            .clickable { allPresetsExpanded = !allPresetsExpanded }
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier
                    .size(28.dp)
                    .background(colors.fill, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(HanaIcons.key, null, Modifier.size(15.dp), colors.ink2)
            }
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // With a free preset selected the header shows a fixed two-line prompt; otherwise
                // it names the current preset and marks it with a key pill.
                if (freePresetSelected) {
                    Text("使用其他服务商", style = HanaType.bodyStrong.copy(fontSize = 13.sp), color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("可选 DeepSeek、Kimi、通义等 24 家", style = HanaType.caption.copy(fontSize = 11.5.sp), color = colors.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "当前选择 · ${form.preset}",
                            style = HanaType.bodyStrong.copy(fontSize = 13.5.sp),
                            color = colors.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        StatusPill("自备 Key", PillTone.Neutral)
                    }
                    Text("点击可随时收起或切换其他服务商", style = HanaType.caption.copy(fontSize = 11.5.sp), color = colors.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(colors.fill)
                .padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Label and arrow both follow allPresetsExpanded, so the same tap target reads as
            // collapse or expand.
            Text(if (allPresetsExpanded) "收起" else "展开", fontSize = 11.5.sp, color = colors.ink2, fontWeight = FontWeight.Medium)
            Icon(if (allPresetsExpanded) HanaIcons.up else HanaIcons.chevron, null, Modifier.size(11.dp), colors.ink3)
        }
    }

    // The account sign-ins and all key presets show only while the list is expanded.
    if (allPresetsExpanded) {
        // Account sign-in entries come before the key presets.
        AccountSignInGroup(ui, actions.openSignIn, actions.openProvider)

        GroupLabel(ModelsCopy.KEY_GROUP)
        FlowRow(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (preset in ProviderPresets.all) {
                // The same two free labels as above: their chips get a gift prefix and, when
                // chosen, collapse the list just as the bento cards do.
                val isFreeProvider = preset.label == "AMD (中国站)" || preset.label == "Agnes AI (中国站)"
                // The custom preset is found by equality with ProviderPresets.custom and shows a
                // localized string instead of its label; selection still compares labels, so two
                // presets sharing a label would both appear selected.
                SelectChip(
                    if (preset == ProviderPresets.custom) stringResource(R.string.preset_custom) else if (isFreeProvider) "🎁 ${preset.label}" else preset.label,
                    selected = form.preset == preset.label,
                    onClick = {
                        actions.selectPreset(preset.label)
                        if (isFreeProvider) allPresetsExpanded = false
                    },
                    modifier = Modifier.testTag("preset-${preset.label}"),
                )
            }
        }
    }

    // The guide notice appears only for the two free presets, below the list whether it is
    // expanded or not.
    if (freePresetSelected) {
        FreeModelGuideNotice(form.preset)
    }

    // The input fields sit in a card of their own; formSectionState controls whether the name
    // field is editable.
    GroupCard {
        AddProviderFormSection(form, actions, colors, formSectionState)
    }

    // Manual model entry toggle; hidden when the preset has no model list.
    if (!form.noList) {
        // The link text shows the action that a tap would take: turning manual entry off when it
        // is on, and on when it is off.
        Text(
            if (form.manual) ModelSetupCopy.MANUAL_OFF else ModelSetupCopy.MANUAL_ON,
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp)
                .clickable { actions.setManual(!form.manual) }
                .padding(vertical = 4.dp)
                .testTag("setup-manual-model"),
            color = colors.accent,
            fontSize = 13.sp,
        )
    }
    // If the preset has no model list, the manual toggle is hidden and this note is skipped, even
    // when form.manual is true.
    if (form.manual && !form.noList) {
        FooterNote(ModelSetupCopy.MANUAL_NOTE, Modifier.testTag("setup-manual-note"))
    }

    // URL problems are shown only where the user can edit the URL and has typed one.
    form.urlProblem?.takeIf { form.urlEditable && form.baseUrl.isNotBlank() }
        ?.let { FooterNote(it, color = colors.bad) }

    // Offers the suggested preset, if there is one.
    form.suggestedPreset?.let { preset ->
        val label = preset.label
        // The suggested label is captured so the tap selects exactly the preset that was offered.
        PresetSuggestion(
            form,
            label,
        ) {
            actions.selectPreset(label)
        }
    }

    // Without a model list, custom and preset forms get different notes.
    if (form.noList) {
        FooterNote(
            if (form.isCustom) ModelSetupCopy.NO_LIST_CUSTOM else ModelSetupCopy.NO_LIST_PRESET,
            Modifier.testTag("setup-no-list"),
        )
    }
    // Self-hosted and unencrypted notices are independent and can both appear.
    if (form.isSelfHosted) {
        FooterNote(ModelSetupCopy.SELF_HOSTED_NOTE, Modifier.testTag("setup-self-hosted"))
    }
    // Unencrypted-address warning from the form, shown in the warning color; absent when the form
    // reports none.
    form.unencryptedWarning?.let {
        FooterNote(it, Modifier.testTag("setup-url-unencrypted"), color = colors.warn)
    }

    // The label switches to a testing text while the test runs; whether it can be pressed is
    // decided by form.canTest, not here.
    HanaButton(
        if (form.test == ListState.Running) ModelSetupCopy.TESTING else ModelSetupCopy.TEST_AND_SAVE,
        actions.testAndSave,
        Modifier.fillMaxWidth().padding(top = 2.dp).testTag("setup-test"),
        kind = ButtonKind.Secondary,
        size = ButtonSize.Medium,
        enabled = form.canTest,
    )
    (form.test as? ListState.Failed)?.let {
        // Shown only while the last test is Failed, carrying its message through
        // ModelSetupCopy.failed.
        Text(
            ModelSetupCopy.failed(it.message),
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp)
                .testTag("setup-test-failed"),
            color = colors.bad,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
    // This button only raises the confirmation; saveUntested is called solely from the dialog's
    // confirm button.
    HanaButton(
        ModelSetupCopy.SAVE_UNTESTED,
        { confirmUntested = true },
        Modifier.fillMaxWidth().padding(top = 6.dp).testTag("setup-save-untested"),
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        enabled = form.canSaveUntested,
    )

    // Both dismissal paths just clear the flag; confirm clears it first and then saves without a
    // test.
    if (confirmUntested) {
        AlertDialog(
            onDismissRequest = { confirmUntested = false },
            title = { Text(ModelSetupCopy.CONFIRM_UNTESTED_TITLE) },
            text = { Text(ModelSetupCopy.CONFIRM_UNTESTED_BODY) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUntested = false
                        actions.saveUntested()
                    },
                ) {
                    Text(ModelSetupCopy.CONFIRM_UNTESTED_OK)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmUntested = false }) {
                    Text(ModelSetupCopy.CANCEL)
                }
            },
        )
    }

    // A standing note under the buttons, shown in every form state.
    FooterNote(
        ModelSetupCopy.TEST_NOTE,
        Modifier.padding(top = 6.dp),
    )
}

/**
 * Boolean read and write helpers for a MutableState holder; a composable reading through them is
 * still subscribed to the value.
 */
internal fun readAddProviderState111(state: MutableState<Boolean>): Boolean = state.value
internal fun writeAddProviderState112(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAddProviderState114(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddProviderState115(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAddProviderState118(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddProviderState119(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Row of two free-provider cards; the card whose provider name equals [selected] is highlighted,
 * and tapping a card reports its provider name through [onSelect].
 */
@Composable
private fun FreeModelsBentoSelector(
    selected: String,
    onSelect: (String) -> Unit
) {
    HanaTheme.colors
    // Section label above the two free cards.
    GroupLabel("推荐免费服务商 (0 成本免翻墙)")
    // Both cards get weight 1, so they split the row width evenly with a 10dp gap.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // For this card the title and the reported name are the same string; the second card
        // differs, as its comment notes.
        FreeBentoCard(
            modifier = Modifier.weight(1f),
            title = "AMD (中国站)",
            subtitle = "104万Token · 高并发",
            status = "完全免费",
            selected = selected == "AMD (中国站)",
            icon = HanaIcons.spark,
            onClick = { onSelect("AMD (中国站)") }
        )
        // The card shows a short title, but selection uses the full provider name.
        FreeBentoCard(
            modifier = Modifier.weight(1f),
            title = "Agnes AI",
            subtitle = "全模态看图 · 智能体优选",
            status = "完全免费",
            selected = selected == "Agnes AI (中国站)",
            icon = HanaIcons.globe,
            onClick = { onSelect("Agnes AI (中国站)") }
        )
    }
}

// A selectable card with an icon, a title, a caption and a status pill.
@Composable
private fun FreeBentoCard(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    status: String,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // Theme colors for the card, read once per composition.
    val c = HanaTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // The border is drawn before the clickable and padding modifiers, so it runs along the card's
    // outer edge; selection thickens it and switches it to the ink color.
    Column(
        modifier
            .cardSurface(c, shape)
            .let { m ->
                if (selected) m.border(1.5.dp, c.ink, shape) else m.border(0.5.dp, c.edge, shape)
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // icon + mini status
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The icon badge uses a stronger tint when the card is selected.
            Box(
                Modifier.size(24.dp).background(c.fill, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    icon, null, Modifier.size(13.dp),
                    tint = if (selected) c.ink else c.ink2
                )
            }
            // Every card carries an Ok-tone pill with the status text passed in.
            StatusPill(status, PillTone.Ok)
        }
        // Title and subtitle are single unwrapped lines ending in an ellipsis, so long text never
        // grows the card's height.
        Text(
            title,
            Modifier.padding(top = 7.dp),
            color = c.ink,
            style = HanaType.bodyStrong.copy(fontSize = 14.sp),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
        )
        Text(
            subtitle,
            Modifier.padding(top = 2.dp),
            color = c.ink2,
            style = HanaType.caption.copy(fontSize = 11.sp),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
        )
        // 底部 tip — 标注状态
        Row(
            Modifier.fillMaxWidth().padding(top = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // The bottom line shows a check and stronger text when selected, and a muted prompt
            // otherwise.
            if (selected) {
                Icon(HanaIcons.check, null, Modifier.size(12.dp), tint = c.ink)
                Text(
                    "当前选用", color = c.ink, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                Text(
                    "点击选用", color = c.ink3, fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * A warning note built from the form, followed by a tappable line named after the preset; tapping
 * calls onUsePreset, which the form wires to select that preset.
 */
@Composable
private fun PresetSuggestion(form: AddForm, presetName: String, onUsePreset: () -> Unit) {
    val colors = HanaTheme.colors
    FooterNote(
        text = ModelSetupCopy.presetSuggestion(form),
        modifier = Modifier.padding(top = 2.dp).testTag("setup-preset-hint"),
        color = colors.warn,
    )
    Text(
        ModelSetupCopy.usePreset(presetName),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier =
            Modifier.padding(start = 16.dp, bottom = 12.dp)
                .clickable { onUsePreset() }
                .testTag("setup-use-preset")
                .padding(vertical = 4.dp),
    )
}

/**
 * The welcome dialog has only a confirm button; tapping it and dismissing outside both call
 * onDismiss, so any close counts as acknowledged.
 */
@Composable
private fun ChatGptWelcome(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(ModelSetupCopy.welcomeOk) } },
        title = { Text(ModelSetupCopy.welcomeTitle) },
        text = {
            Text(
                ModelSetupCopy.welcomeBody,
                fontSize = 14.sp,
            )
        },
    )
}

/** True when the name of the provider configured for this role contains "AMD" or "Agnes". */
private fun isRoleFree(ui: ModelSetupUi, role: ModelRole): Boolean {
    // A role with no config is never reported free.
    val config = ui.configFor(role) ?: return false
    val provider = ui.providers.firstOrNull { it.id == config.providerId }
    // A provider that cannot be found gives an empty name, so false; the checks are case-sensitive
    // substrings, so a lowercase spelling also gives false.
    return provider?.name.orEmpty().let { "AMD" in it || "Agnes" in it }
}

/**
 * Roles block: a large main-model card, two tiles for the vision and light roles, and an optional
 * speech row. A null onSpeechClick hides the speech row; a null onContextChange hides the main
 * card's context control.
 */
@Composable
private fun RolesSection(
    ui: ModelSetupUi,
    onRoleClick: (ModelRole) -> Unit,
    onRoleReasoning: (ModelRole, String?) -> Unit,
    onSpeechClick: (() -> Unit)?,
    onContextChange: ((String, ModelContextSettings) -> Boolean)? = null,
) {
    val colors = HanaTheme.colors

    GroupLabel(ModelsCopy.ROLES)

    // The backup pill shows whenever the main role holds a backup model.
    val hasBackup = ui.roles.mainBackup != null
    // The reasoning and context controls below appear only once the main role resolves to a
    // config.
    val hasMainConfig = ui.configFor(ModelRole.Main) != null
    val mainFree = isRoleFree(ui, ModelRole.Main)
    val mainLine = ModelsCopy.roleLine(ui, ModelRole.Main)
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier.fillMaxWidth()
            .cardSurface(colors, shape)
            .border(0.5.dp, colors.edge, shape)
            .clip(shape)
            .clickable { onRoleClick(ModelRole.Main) }
            .testTag("role-main")
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(34.dp).background(colors.accentSoft, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(HanaIcons.spark, null, tint = colors.accent, modifier = Modifier.size(18.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "\u4e3b\u6a21\u578b",
                            color = colors.ink,
                            style = HanaType.bodyStrong.copy(fontSize = 15.sp),
                        )
                        if (hasBackup) {
                            StatusPill("\u53cc\u6a21\u578b\u5206\u6d41", PillTone.Accent)
                        }
                        if (mainFree) {
                            StatusPill("\u5b8c\u5168\u514d\u8d39", PillTone.Ok)
                        }
                    }
                    Text(
                        "\u601d\u8003\u89c4\u5212\u3001\u590d\u6742\u4efb\u52a1\u62c6\u89e3\u4e0e\u6838\u5fc3\u51b3\u7b56",
                        color = colors.ink3,
                        style = HanaType.caption.copy(fontSize = 11.5.sp),
                    )
                }
            }
            RowChevron()
        }

        Spacer(Modifier.height(10.dp))

        Column(
            modifier = Modifier.fillMaxWidth()
                .background(colors.fill, RoundedCornerShape(9.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // An unset main role shows its title muted; a set one uses the accent color.
            Text(
                mainLine.title,
                color = if (mainLine.unset) colors.ink3 else colors.accent,
                style = HanaType.bodyStrong.copy(fontSize = 14.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
            )
            // The subtitle line is skipped when empty; subtitleOk switches it to the ok color.
            if (mainLine.subtitle.isNotEmpty()) {
                Text(
                    mainLine.subtitle,
                    color = if (mainLine.subtitleOk) colors.ok else colors.ink2,
                    style = HanaType.caption.copy(fontSize = 12.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        if (hasMainConfig) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The reasoning callback is bound to the Main role here, so the control reports
                // only the new value.
                ReasoningControl(ui, ModelRole.Main, onSelect = { onRoleReasoning(ModelRole.Main, it) })
                if (onContextChange != null) {
                    ModelContextControl(ui, ModelRole.Main, onContextChange)
                }
            }
        }
    }

    val visionLine = ModelsCopy.roleLine(ui, ModelRole.Vision)
    val lightLine = ModelsCopy.roleLine(ui, ModelRole.Light)
    val visionFree = isRoleFree(ui, ModelRole.Vision)
    val lightFree = isRoleFree(ui, ModelRole.Light)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Here `enabled` only decides the free pill; both tiles stay clickable either way.
        RoleBentoTile(
            modifier = Modifier.weight(1f),
            title = "\u770b\u56fe\u6a21\u578b",
            subtitle = "\u8bfb\u5c4f\u7406\u89e3\u622a\u56fe",
            status = visionLine.title,
            icon = HanaIcons.eye,
            soft = colors.accentSoft,
            accent = colors.accent,
            enabled = visionFree,
            onClick = { onRoleClick(ModelRole.Vision) },
            tag = "role-vision",
        )
        RoleBentoTile(
            modifier = Modifier.weight(1f),
            title = "\u8f7b\u91cf\u6a21\u578b",
            subtitle = "\u5c0f\u4e8b\u5224\u65ad\u00b7\u8bb0\u4e1c\u897f",
            status = lightLine.title,
            icon = HanaIcons.leaf,
            soft = colors.okSoft,
            accent = colors.ok,
            enabled = lightFree,
            onClick = { onRoleClick(ModelRole.Light) },
            tag = "role-light",
        )
    }

    if (onSpeechClick != null) {
        // Speech summary text built from the current state, shown only on the Settings layout.
        val speechLine = ModelsCopy.speechLine(ui)
        val speechShape = RoundedCornerShape(12.dp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                .cardSurface(colors, speechShape)
                .border(0.5.dp, colors.edge, speechShape)
                .clip(speechShape)
                .clickable(onClick = onSpeechClick)
                .testTag("role-speech")
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(28.dp).background(colors.fill, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ModelsCopy.SPEECH_ICON, null, tint = colors.ink, modifier = Modifier.size(15.dp))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(ModelsCopy.SPEECH_LABEL, color = colors.ink, style = HanaType.bodyStrong.copy(fontSize = 13.5.sp))
                // Title and subtitle are joined with a middle dot only when a subtitle exists,
                // e.g. "A" and "" give "A", while "A" and "B" give "A · B".
                val value = speechLine.title +
                    (if (speechLine.subtitle.isNotEmpty()) " \u00B7 " + speechLine.subtitle else "")
                Text(
                    value,
                    color = colors.ink3,
                    style = HanaType.caption.copy(fontSize = 11.5.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            RowChevron()
        }
    }
}

/**
 * A compact role tile: icon, title, optional free pill, caption and status line; the status is
 * dimmed only when it equals the localized unset string exactly.
 */
@Composable
private fun RoleBentoTile(
    modifier: Modifier,
    title: String,
    subtitle: String,
    status: String,
    icon: ImageVector,
    soft: Color,
    accent: Color,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = HanaTheme.colors
    val statusUnset = stringResource(R.string.models_status_unset)
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .cardSurface(colors, shape)
            .border(0.5.dp, colors.edge, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                modifier = Modifier.size(24.dp).background(soft, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, tint = accent, modifier = Modifier.size(12.dp))
            }
            Text(
                title,
                color = colors.ink,
                style = HanaType.bodyStrong.copy(fontSize = 13.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
                modifier = Modifier.weight(1f),
            )
            // The free pill follows the caller's flag and does nothing to the tile's click.
            if (enabled) {
                StatusPill(stringResource(R.string.models_status_free), PillTone.Ok)
            }
        }
        Text(
            subtitle,
            color = colors.ink3,
            style = HanaType.caption.copy(fontSize = 10.5.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
        )
        // The status fills the width and ends in an ellipsis.
        Text(
            status,
            color = if (status == statusUnset) colors.ink3 else colors.ink2,
            style = HanaType.caption.copy(fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Context-window editor for a role: a small chip that opens a dialog where window and trigger
 * token counts are typed as text, checked against the model's limits, and saved through onSave,
 * whose Boolean result decides whether the dialog closes.
 */
@Composable
fun ModelContextControl(
    ui: ModelSetupUi, role: ModelRole, onSave: (String, ModelContextSettings) -> Boolean,
) {
    // Parses a field's text; anything that is not a positive number counts as unset.
    fun String.positiveInt(): Int? = trim().toIntOrNull()?.takeIf { it > 0 }

    // Same-as-main, off and any other non-model choice get no control at all.
    if (ui.roles[role] !is RoleChoice.Model) return
    val config = ui.configFor(role) ?: return
    val provider = ui.providerOf(config)
    // Saved settings come from the provider's per-model map; a missing provider or entry gives
    // empty defaults.
    val settings = provider?.contextSettings?.get(config.model) ?: ModelContextSettings()
    // Keyed on the config id, so picking another model for the role closes a dialog left open.
    var open by rememberSaveable(config.id) { mutableStateOf(false) }
    // The role name in lower case builds the test tag, e.g. Main gives "context-main".
    val roleName = role.name.lowercase(Locale.ROOT)
    Box(
        Modifier
            .background(HanaTheme.colors.fill, RoundedCornerShape(6.dp))
            .clickable { open = true }
            .padding(horizontal = 9.dp, vertical = 4.5.dp)
            .testTag("context-$roleName"),
        Alignment.TopStart,
    ) {
        Text(
            stringResource(R.string.model_context_title),
            style = HanaType.hint.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Medium),
            color = HanaTheme.colors.accent,
        )
    }
    // The field states below are created only while the dialog is open; when it closes they leave
    // composition, so the next opening starts again from the saved settings.
    if (!open) return
    // Seeded from the saved value; an unset value shows as an empty field.
    var windowText by rememberSaveable(config.id) {
        mutableStateOf(settings.windowTokens?.toString().orEmpty())
    }
    var triggerText by rememberSaveable(config.id) {
        mutableStateOf(settings.triggerTokens?.toString().orEmpty())
    }
    // Any edit clears this, so a failure message refers only to the last save attempt.
    var saveFailed by remember { mutableStateOf(false) }
    // Blank or non-positive text becomes null in the draft, which the limits treat as unset.
    val draft = ModelContextSettings(windowText.positiveInt(), triggerText.positiveInt())
    val modelWindow = config.capabilities.contextTokens
    val limits = draft.limits(modelWindow)
    // Window text that is present but not a positive number is invalid, e.g. "0" or "abc"; blank
    // means unset.
    val invalidWindow = windowText.isNotBlank() && draft.windowTokens == null
    // A trigger is also rejected when the limits would not keep it as entered.
    val invalidTrigger = triggerText.isNotBlank() &&
        (draft.triggerTokens == null || !invalidWindow && draft.triggerTokens != limits.trigger)
    // Trigger check, continuing the comment above: text such as "5000" is rejected when
    // limits.trigger comes back as a different value; while the window itself is invalid, only a
    // non-positive trigger counts.
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(
                {
                    // A failed save keeps the dialog open with the draft and shows the failure
                    // line; success closes it.
                    if (onSave(config.id, draft)) open = false else saveFailed = true
                },
                enabled = !invalidWindow && !invalidTrigger,
            ) { Text(stringResource(R.string.save)) }
        },
        modifier = Modifier.imePadding(),
        dismissButton = {
            TextButton({ open = false }) { Text(stringResource(R.string.done)) }
        },
        title = { Text(stringResource(R.string.model_context_title)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The model id heads the dialog so the user sees which model the numbers apply to.
                Text(config.model)
                Text(stringResource(R.string.model_context_note))
                // With the field empty, the placeholder shows the model's own context size from
                // its capabilities.
                OutlinedTextField(
                    windowText, { windowText = it; saveFailed = false },
                    Modifier.fillMaxWidth().testTag("context-window"),
                    singleLine = true, isError = invalidWindow, label = {
                        Text(stringResource(R.string.model_context_window))
                    },
                    placeholder = { Text(modelWindow.toString()) },
                    supportingText = if (invalidWindow) {
                        { Text(stringResource(R.string.model_context_invalid)) }
                    } else {
                        null
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Placeholder is the trigger that the limits would use for the current draft, so
                // it moves as the window text changes.
                OutlinedTextField(
                    triggerText, { triggerText = it; saveFailed = false },
                    Modifier.fillMaxWidth().testTag("context-trigger"),
                    singleLine = true, isError = invalidTrigger,
                    label = { Text(stringResource(R.string.model_context_trigger)) },
                    placeholder = { Text(limits.trigger.toString()) },
                    supportingText = {
                        Text(
                            if (invalidTrigger && !invalidWindow) {
                                // With a valid window, a rejected trigger is explained by the
                                // largest window the limits allow.
                                stringResource(R.string.model_context_trigger_max, limits.window)
                            } else if (invalidTrigger) {
                                stringResource(R.string.model_context_invalid)
                            } else {
                                stringResource(R.string.model_context_trigger_hint)
                            },
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The effective window and trigger line shows only for a usable draft; a null
                // trigger in the limits is shown as a dash.
                if (!invalidWindow && (triggerText.isBlank() || draft.triggerTokens != null)) {
                    Text(
                        stringResource(
                            R.string.model_context_effective, limits.window, limits.trigger ?: "—",
                        ),
                        Modifier.testTag("context-effective"),
                    )
                }
                // Reset only blanks both fields, meaning unset; nothing is stored until Save
                // succeeds.
                TextButton({ windowText = ""; triggerText = ""; saveFailed = false }) {
                    Text(stringResource(R.string.model_context_reset))
                }
                if (saveFailed) {
                    Text(
                        stringResource(R.string.model_context_save_failed),
                        color = HanaTheme.colors.bad,
                    )
                }
            }
        },
    )
}

/**
 * Shared monospace style for showing model ids.
 */
val ModelIdStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.sp,
)

/** Parses [s] as a strictly positive integer made of digits only; anything else is null. */
private fun positiveInt(s: String): Int? =
    s.trim().takeIf { text -> text.all { it in '0'..'9' } }?.toIntOrNull()?.takeIf { it > 0 }

/** Capability tags of [o]; highlighted tags use the accent tone only when [accent] is set. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Tags(o: ModelOption, forVision: Boolean = false, accent: Boolean = true) {
    // Each tag pair comes from ModelSetupCopy.tags; it uses the accent tone only when the tag is
    // highlighted and the caller allows accents.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for ((label, highlighted) in ModelSetupCopy.tags(o, forVision)) {
            CapabilityTag(label, if (highlighted && accent) TagTone.Accent else TagTone.Neutral)
        }
    }
}

/** The models page of Settings: the model setup page outside onboarding, with the speech model row. */
@Composable
fun ModelsScreen(store: ProviderStore, onBack: () -> Unit, onOpenSpeech: () -> Unit) =
    ModelSetupScreen(store, false, onBack, onBack, onOpenSpeech)

/** Which recognizer turns the user's voice into text: automatic, the system's, off, Doubao, or a provider's model. */
@Composable
fun SpeechModelScreen(store: ProviderStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // Settings come from SpeechSettings.get with the application context, fetched once per
    // composition.
    val speech = remember { SpeechSettings.get(context.applicationContext) }
    // Both flows are collected so the radio rows follow changes in the stored choice and in the
    // provider list.
    val choice by speech.choice.collectAsState()
    val providers by store.providers.collectAsState()
    PageScaffold(ModelsCopy.SPEECH_LABEL, onBack) {
        GroupCard {
            // Selection is by equality with the stored choice, so the Doubao row is marked only
            // when the stored choice carries the same DURATION protocol.
            listOf(
                "Automatic" to SpeechChoice.Auto,
                "System recognizer" to SpeechChoice.System,
                "Doubao" to SpeechChoice.Doubao(DoubaoProtocol.DURATION),
                "Off" to SpeechChoice.Off,
            ).forEachIndexed { i, (label, c) ->
                RadioRow(label = label, selected = choice == c, onClick = { speech.setChoice(c) }, first = i == 0)
            }
        }
        // Providers without models are left out, so their groups never appear empty.
        providers.filter { it.models.isNotEmpty() }.forEach { p ->
            GroupLabel(ModelsCopy.providerName(p))
            GroupCard {
                p.models.forEachIndexed { i, m ->
                    val c = SpeechChoice.Provider(p.id, m.id)
                    RadioRow(label = m.id, selected = choice == c, onClick = { speech.setChoice(c) }, first = i == 0)
                }
            }
        }
    }
}

/** One saved provider in the providers card: its name, its [sub] line and an optional warning [tag]. */
@Composable
internal fun ProviderRow(p: Provider, sub: String, first: Boolean, tag: String?, onClick: () -> Unit) {
    // A warning pill appears before the chevron only when a tag is given.
    ListRow(
        HanaIcons.key, ModelsCopy.providerName(p), sub, first = first, onClick = onClick,
        modifier = Modifier.testTag("provider-${p.id}"),
    ) {
        if (tag != null) StatusPill(tag, PillTone.Warn)
        RowChevron()
    }
}

/** The account sign-ins offered above the key presets; a kind already signed in opens its provider. */
@Composable
internal fun AccountSignInGroup(ui: ModelSetupUi, openSignIn: (SignInKind) -> Unit, openProvider: (String) -> Unit) {
    GroupCard {
        // Lists every SignInKind; the when must cover each kind, so adding a kind needs a new
        // branch here.
        SignInKind.entries.forEachIndexed { i, kind ->
            val providerId = when (kind) {
                SignInKind.ChatGpt -> ui.chatGptAccount?.providerId
                SignInKind.Xai -> ui.xaiAccount?.providerId
                SignInKind.OpenRouter -> ui.openRouterAccount?.providerId
            }
            // A kind that already has a provider opens that provider; otherwise the sign-in sheet
            // opens. The signed-in label is the same text for every kind.
            ListRow(
                HanaIcons.link, kind.label, first = i == 0,
                onClick = { if (providerId != null) openProvider(providerId) else openSignIn(kind) },
                modifier = Modifier.testTag("signin-${kind.tag}"),
            ) {
                if (providerId != null) RowValue(ModelsCopy.CHATGPT_SIGNED_IN, ValueTone.Ok)
                RowChevron()
            }
        }
    }
}

/** The add form's fields: protocol (custom presets), address, key, model and name. */
@Composable
internal fun AddProviderFormSection(form: AddForm, actions: ModelSetupActions, colors: HanaColors, shown: MutableState<Boolean>) {
    // Custom presets pick a protocol from every provider kind except ChatGPT. A form kind outside
    // that list, e.g. ChatGpt, gives index -1, which coerceAtLeast turns into 0, so the first
    // segment shows selected.
    if (form.isCustom) {
        val kinds = ProviderConfig.Kind.entries.filter { it != ProviderConfig.Kind.ChatGpt }
        SegmentedControl(
            kinds.map { ModelsCopy.kindLabel(it) }, kinds.indexOf(form.kind).coerceAtLeast(0),
            { actions.setKind(kinds[it]) }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
    // The address field appears only when the form allows editing it.
    if (form.urlEditable) {
        InputRow(ModelsCopy.BASE_URL, form.baseUrl, actions.setBaseUrl, hint = "https://", mono = true,
            modifier = Modifier.testTag("setup-url"))
    }
    // The key field is shown for every preset.
    InputRow(ModelsCopy.KEY_GROUP, form.apiKey, actions.setApiKey, mono = true, modifier = Modifier.testTag("setup-key"))
    if (form.showModel) {
        InputRow(ModelsCopy.MODELS, form.model, actions.setModel, mono = true, modifier = Modifier.testTag("setup-model"))
    }
    // The name is asked only once the rest is there; until then the preset's name stands.
    if (shown.value || form.isCustom) {
        // A throwaway Provider with an empty id makes providerName format the label from the
        // form's name, kind and address; the preset's default name is the hint.
        InputRow(ModelsCopy.providerName(Provider("", form.name, form.kind, form.baseUrl)), form.name, actions.setName,
            hint = form.defaultName, modifier = Modifier.testTag("setup-name"))
    } else {
        // While the name is not editable, the form's provider name is shown as plain muted text.
        Text(
            form.providerName, color = colors.ink3,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("setup-name-shown"),
        )
    }
}

/** A provider's page: connection, models, verification notes and removal. */
@Composable
internal fun ProviderDetailContent(ui: ModelSetupUi, provider: Provider, actions: ProviderDetailActions, onBack: () -> Unit) {
    // The dialog flags are keyed on the provider id, so moving to another provider closes them;
    // they are not saveable, so rotation closes them too.
    val changingKey = remember(provider.id) { mutableStateOf(false) }
    val using = remember(provider.id) { mutableStateOf<ModelOption?>(null) }
    val confirmDelete = remember(provider.id) { mutableStateOf(false) }
    // A provider that has not been listed yet counts as Idle.
    val state = ui.listing[provider.id] ?: ListState.Idle
    PageScaffold(ModelsCopy.providerName(provider), onBack, Modifier.testTag("provider-detail")) {
        // The body object is rebuilt on each recomposition from the current state and draws
        // through Content().
        ProviderDetailContentBody(provider, ui, state, actions, ui.sortedOptions(provider), HanaTheme.colors,
            changingKey, using, confirmDelete).Content()
    }
    // The use-as dialog opens whenever `using` holds a model, whichever list set it.
    ModelUseDialog(ui, provider, using, actions)
    if (changingKey.value) {
        // Created only while the dialog is open, so each opening starts with an empty key.
        val key = rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { changingKey.value = false },
            title = { Text(ModelsCopy.KEY_GROUP) },
            text = { Column { InputRow(ModelsCopy.KEY_GROUP, key.value, { key.value = it }, mono = true, modifier = Modifier.testTag("provider-new-key")) } },
            confirmButton = {
                TextButton({ changingKey.value = false; actions.changeKey(key.value.trim()) }, enabled = key.value.isNotBlank()) {
                    // The change button is disabled for a blank key; the dialog closes before the
                    // trimmed key is sent.
                    Text(ModelsCopy.CHANGE)
                }
            },
            dismissButton = { TextButton({ changingKey.value = false }) { Text(ModelSetupCopy.CANCEL) } },
        )
    }
    // Confirming closes the dialog and then calls remove, which in ModelSetupScreen also closes
    // the provider page.
    if (isConfirmingRemove(confirmDelete)) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(ModelsCopy.DELETE) },
            text = { Text(ModelsCopy.providerName(provider)) },
            confirmButton = {
                TextButton({ confirmDelete.value = false; actions.remove() }, Modifier.testTag("provider-delete-confirm")) {
                    Text(ModelsCopy.DELETE, color = HanaTheme.colors.bad)
                }
            },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text(ModelSetupCopy.CANCEL) } },
        )
    }
}

/** The provider's full model list, filtered by name. */
@Composable
internal fun AllModelsContent(ui: ModelSetupUi, provider: Provider, actions: ProviderDetailActions, onBack: () -> Unit) {
    // The filter text survives rotation and is kept per provider.
    val filter = rememberSaveable(provider.id) { mutableStateOf("") }
    val using = remember(provider.id) { mutableStateOf<ModelOption?>(null) }
    val all = ui.sortedOptions(provider)
    val query = filter.value.trim()
    // Trimmed, case-insensitive substring match on the model id; e.g. "ab" keeps "xABy", and an
    // empty query shows every model.
    val shown = if (query.isEmpty()) all else all.filter { it.id.contains(query, ignoreCase = true) }
    PageBackground {
        Box(Modifier.fillMaxSize()) {
            AllModelsContentBox(provider, onBack, ui.listing[provider.id] ?: ListState.Idle, HanaTheme.colors,
                shown, ui, query, all, actions, filter, using)
        }
    }
    // Same use-as dialog as the detail page, driven by this page's own `using` state.
    ModelUseDialog(ui, provider, using, actions)
}

/** "Use as": the model picked from a provider's list goes to a role; whether it sees images is switched here too. */
@Composable
private fun ModelUseDialog(ui: ModelSetupUi, provider: Provider, using: MutableState<ModelOption?>, actions: ProviderDetailActions) {
    // Nothing is drawn until a model has been chosen from the list.
    val m = using.value ?: return
    AlertDialog(
        onDismissRequest = { using.value = null },
        title = { Text(m.id) },
        text = {
            Column {
                // Roles are listed in a fixed order; the current assignment is highlighted, and a
                // tap closes the dialog before assigning the model.
                listOf(ModelRole.Main, ModelRole.Light, ModelRole.Vision).forEachIndexed { i, role ->
                    ListRow(
                        title = ModelsCopy.roleLabel(role), first = i == 0,
                        highlighted = ui.picked(role, provider.id, m.id),
                        onClick = { using.value = null; actions.use(role, m.id) },
                        modifier = Modifier.testTag("use-as-${role.name}"),
                    )
                }
                ListRow(title = ModelsCopy.roleLabel(ModelRole.Vision) + " · " + "Images") {
                    // A model with no capabilities counts as not seeing images; switching only
                    // changes the flag and leaves the dialog open.
                    UseAsSheetVisionSwitch(m.capabilities?.vision == true) { actions.setVision(m.id, it) }
                }
            }
        },
        confirmButton = { TextButton({ using.value = null }) { Text(stringResource(R.string.ok)) } },
    )
}

/** Picks the model a role runs on: the providers' models, a typed one, Main's backup slot, or off / same as Main. */
@Composable
internal fun RolePickerContent(ui: ModelSetupUi, role: ModelRole, actions: RolePickerActions, onBack: () -> Unit) {
    // Main's slot is 1-based and kept per role, while the segmented control is 0-based: slot 2 is
    // shown as index 1, and tapping index 0 stores slot 1.
    val mainSlot = rememberSaveable(role) { mutableStateOf(1) }
    PageScaffold(ModelsCopy.roleLabel(role), onBack, Modifier.testTag("role-picker")) {
        if (role == ModelRole.Main) {
            SegmentedControl(listOf("主模型 1", "主模型 2"), mainSlot.value - 1, { mainSlot.value = it + 1 },
                Modifier.padding(bottom = 8.dp), testTags = listOf("main-slot-1", "main-slot-2"))
        } else {
            // Non-main roles also offer same-as-main and off, each highlighted when it is the
            // current choice.
            GroupCard {
                ListRow(title = "Same as main", first = true, highlighted = ui.roles.get(role) == RoleChoice.SameAsMain,
                    onClick = { actions.choose(RoleChoice.SameAsMain) }, modifier = Modifier.testTag("role-same-as-main"))
                ListRow(title = "Off", highlighted = ui.roles.get(role) == RoleChoice.Off,
                    onClick = { actions.choose(RoleChoice.Off) }, modifier = Modifier.testTag("role-off"))
            }
        }
        ui.providers.forEach { p ->
            GroupLabel(ModelsCopy.providerName(p))
            // Every provider gets its own group, sorted the same way as on the provider page, and
            // the main slot is passed in.
            GroupCard { RolePickerSection(ui.sortedOptions(p), p, ui, actions, role, mainSlot) }
        }
        // The last card offers adding a provider, wired to the picker's add action.
        GroupCard { RolePickerAddRow(HanaTheme.colors, actions) }
    }
}

/** The account sign-in sheet: ChatGPT's sign-in state, or an account's device code, and the way back to a key. */
@Composable
internal fun SignInSheet(ui: ModelSetupUi, kind: SignInKind, actions: SignInSheetActions) {
    // The shared account sign-in state is used only if it belongs to this sheet's kind; a sign-in
    // under way for another account is ignored here.
    val account = ui.accountSignIn.takeIf { it.provider == kind.account }
    // ChatGPT reads its own sign-in state; every other kind reads the account state, and no
    // matching state means not running.
    val running = if (kind == SignInKind.ChatGpt) ui.chatGptSignIn == ListState.Running else account?.running == true
    val failure = if (kind == SignInKind.ChatGpt) (ui.chatGptSignIn as? ListState.Failed)?.message else account?.failure
    AlertDialog(
        onDismissRequest = actions.dismiss,
        title = { Text(kind.label) },
        text = {
            Column(Modifier.testTag("signin-sheet")) {
                // The device code and its page appear only once the account flow has provided
                // them.
                account?.userCode?.let { Text(it, Modifier.testTag("signin-code"), style = HanaTheme.typography.bodyDefault) }
                account?.openUrl?.let { Text(it, color = HanaTheme.colors.ink3) }
                failure?.let { FooterNote(ModelSetupCopy.failed(it), color = HanaTheme.colors.bad) }
                // Kinds with a key preset offer a way over to the API-key form for that preset.
                kind.keyPreset?.let {
                    TextButton({ actions.useApiKey(kind) }, Modifier.testTag("signin-use-key")) { Text(ModelSetupCopy.usePreset(it)) }
                }
            }
        },
        confirmButton = {
            if (running) {
                // While running, the confirm slot cancels; otherwise it starts the sign-in for
                // this kind.
                TextButton({ actions.cancel(kind) }, Modifier.testTag("signin-cancel")) { Text(ModelSetupCopy.CANCEL) }
            } else {
                HanaButton(kind.label, { actions.start(kind) }, Modifier.testTag("signin-start"))
            }
        },
        dismissButton = { TextButton(actions.dismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
