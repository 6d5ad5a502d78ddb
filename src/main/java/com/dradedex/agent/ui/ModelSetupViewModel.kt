package com.dradedex.agent.ui

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelListResult
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.oauth.DeviceChallenge
import com.dradedex.agent.core.oauth.Pkce
import com.dradedex.agent.settings.AccountEndpoints
import com.dradedex.agent.settings.ChatGptSignIns
import com.dradedex.agent.settings.ClientSetup
import com.dradedex.agent.settings.LoopbackCallback
import com.dradedex.agent.settings.signInChatGpt
import com.dradedex.agent.settings.signInOpenRouter
import com.dradedex.agent.settings.signInXai
import com.dradedex.agent.settings.DevicePrompt
import com.dradedex.agent.settings.ModelContextSettings
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.ModelOptions
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.settings.SignInTarget
import com.dradedex.agent.voice.SpeechSettings
import com.dradedex.agent.voice.SystemCapability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state behind the model pages: the add-provider form and its test, the saved providers and
 * their model lists, the roles, and the sign-ins. Everything it changes goes through [store].
 */
class ModelSetupViewModel(
    val store: ProviderStore,
    private val scope: CoroutineScope,
    private val browser: SignInBrowser? = null,
    val signIns: ChatGptSignIns = ChatGptSignIns(scope),
    private val speech: SpeechSettings? = null,
    private val capabilityForProbe: () -> SystemCapability = { SystemCapability(false, false) },
) {
    internal val _state = MutableStateFlow(ModelSetupUi(AddForm.of(ProviderPresets.all.first())))
    val state: StateFlow<ModelSetupUi> = _state.asStateFlow()

    /** The id of the saved provider the form edits; null while it adds a new one. */
    private var editingId: String? = null

    init {
        _state.value = snapshot(_state.value)
        scope.launch { combine(store.providers, store.configs, store.roles) { _, _, _ -> }.collect(ModelSetupSyncCollector(this@ModelSetupViewModel)) }
        speech?.let { s -> scope.launch { s.collectChoices(this@ModelSetupViewModel) } }
        scope.launch { signIns.running.collect(SignInStateCollector(this@ModelSetupViewModel)) }
        scope.launch { signIns.prompt.collect(DevicePromptCollector(this@ModelSetupViewModel)) }
        scope.launch { signIns.outcome.collect(AccountOutcomeCollector(this@ModelSetupViewModel)) }
        scope.launch { signIns.outcome.collect { o -> if (o?.target == SignInTarget.ChatGpt) onChatGptOutcome(o.providerId, o.failure, o) } }
    }

    /** [ui] with everything the store and the speech settings hold now. */
    fun snapshot(ui: ModelSetupUi): ModelSetupUi {
        val providers = store.providers.value
        fun account(kind: ProviderConfig.Kind, signIn: String?) =
            providers.firstOrNull { it.kind == kind && (signIn == null || it.signIn == signIn) }
        return ui.copy(
            providers = providers,
            configs = store.configs.value,
            roles = store.roles.value,
            keyed = providers.filter { store.hasKey(it.id) }.map { it.id }.toSet(),
            keyCounts = providers.associate { it.id to store.providerKeys(it.id).size },
            chatGptAccount = store.chatGptProvider()?.let { ChatGptAccount(store.hasKey(it.id), it.id) },
            xaiAccount = account(ProviderConfig.Kind.Xai, null)?.let { SubscriptionAccount(store.hasKey(it.id), it.id) },
            openRouterAccount = providers.firstOrNull { it.signIn == "openrouter" }?.let { SubscriptionAccount(store.hasKey(it.id), it.id) },
            speech = speech?.choice?.value ?: ui.speech,
            systemSpeech = capabilityForProbe(),
        )
    }

    /** Reads the store again. */
    fun sync() = _state.update { snapshot(it) }

    private fun form(change: (AddForm) -> AddForm) = _state.update { it.copy(form = change(it.form)) }

    // ---- the add-provider form ----

    fun openForm() = _state.update { editingId = null; it.copy(formOpen = true, form = AddForm.of(ProviderPresets.all.first())) }

    fun closeForm() = _state.update { it.copy(formOpen = false) }

    fun selectPreset(label: String) = form { AddForm.of(AddForm.presetFor(label)) }

    fun setKind(kind: ProviderConfig.Kind) = form { it.copy(kind = kind, test = ListState.Idle) }

    fun setBaseUrl(url: String) = form { it.copy(baseUrl = url, test = ListState.Idle, noList = false) }

    fun setApiKey(key: String) = form { it.copy(apiKey = key, test = ListState.Idle) }

    fun setModel(model: String) = form { it.copy(model = model) }

    fun setManual(manual: Boolean) = form { it.copy(manual = manual) }

    fun setName(name: String) = form { it.copy(name = name) }

    /**
     * Lists the server's models with the typed key and saves the provider once that works, then
     * sends the model it saves one short request; its answer marks the model tested. A server
     * without a listing asks for the model by name; a failure stays on the form.
     */
    fun testAndSave() {
        val f = _state.value.form
        if (!f.canTest) return
        form { it.copy(test = ListState.Running) }
        scope.launch {
            when (val r = ProviderStore.listAvailable(f.kind, f.apiKey, f.baseUrl, headersOf(f))) {
                is ModelListResult.Listed -> {
                    val models = (r.models + listOfNotNull(f.typedModel.ifEmpty { null })).distinct()
                    probe(save(f, models, tested = true), f.apiKey)
                }
                is ModelListResult.Unlisted ->
                    if (f.typedModel.isNotEmpty()) probe(save(f, listOf(f.typedModel), tested = true), f.apiKey)
                    else form { it.copy(test = ListState.Idle, noList = true) }
                is ModelListResult.Failed ->
                    form { it.copy(test = ListState.Failed(r.error.message ?: r.error.toString())) }
            }
        }
    }

    /** Saves the form's provider as it stands, marked untested. */
    fun saveWithoutTest() {
        val f = _state.value.form
        if (!f.canSaveUntested) return
        save(f, listOfNotNull(f.typedModel.ifEmpty { null }), tested = false)
    }

    private fun headersOf(f: AddForm): Map<String, String> = emptyMap()

    /**
     * Sends [p]'s first model one short request; an answer marks it tested, as a retest does.
     * The form has closed by now, so the request outlives the screen's scope (Next may leave it).
     */
    private suspend fun probe(p: Provider, key: String): Unit = withContext(NonCancellable) {
        val model = p.models.firstOrNull()?.id ?: return@withContext
        val setup = ClientSetup(ProviderStore.modelHttp, { store.clientHeaders(p) })
        val ask = listOf(Message(Role.User, listOf(Part.Text("Hi")), Author.User))
        runCatching { store.buildModel(store.configOf(p.id, model), key.ifBlank { null }, null, setup).complete(null, ask, emptyList()) }
            .onSuccess { store.markTested(p.id, model); sync() }
    }

    private fun save(f: AddForm, models: List<String>, tested: Boolean): Provider {
        val p = store.saveProvider(
            Provider(editingId ?: store.newProviderId(f.providerName), f.providerName, f.kind, f.baseUrl.trim(), models.map { ModelOption(it) }),
            listOf(f.apiKey).filter { it.isNotBlank() },
            tested,
        )
        // The first model becomes Main when no Main is set yet.
        if (store.roles.value.main == null) models.firstOrNull()?.let { use(ModelRole.Main, p, it, ModelOptions.ofProvider(p, store.list())) }
        editingId = null
        _state.update { snapshot(it.copy(formOpen = false, form = AddForm.of(ProviderPresets.all.first()))) }
        return p
    }

    // ---- saved providers ----

    /** Lists [providerId]'s models again and keeps them. */
    fun refresh(providerId: String, retesting: Boolean = false) {
        val p = store.provider(providerId) ?: return
        fun mark(s: ListState) = _state.update {
            if (retesting) it.copy(retest = it.retest + (providerId to s)) else it.copy(listing = it.listing + (providerId to s))
        }
        mark(ListState.Running)
        scope.launch {
            when (val r = ProviderStore.listAvailable(p.kind, store.providerKey(p.id).orEmpty(), p.baseUrl, store.clientHeaders(p))) {
                is ModelListResult.Listed -> {
                    val known = p.models.associateBy { it.id }
                    val listed = r.models.map { known[it] ?: ModelOption(it) }
                    val kept = p.models.filter { it.id !in r.models }
                    store.saveProvider(p.copy(models = listed + kept), null, tested = true)
                    if (retesting) _state.value.unverified(p).filter { it in r.models }.forEach { store.markTested(p.id, it) }
                    mark(ListState.Idle)
                }
                is ModelListResult.Unlisted -> mark(ListState.Failed(r.detail.ifBlank { "HTTP ${r.status}" }))
                is ModelListResult.Failed -> mark(ListState.Failed(r.error.message ?: r.error.toString()))
            }
            sync()
        }
    }

    /** Lists a provider whose list is still empty, once it is shown. */
    fun ensureListed() {
        val ui = _state.value
        ui.providers.filter { it.models.isEmpty() && ui.listing[it.id] == null }.forEach { refresh(it.id) }
    }

    /** Tests the provider again; models it lists stop counting as unverified. */
    fun retest(providerId: String) = refresh(providerId, retesting = true)

    fun changeKey(providerId: String, key: String) {
        if (key.isBlank()) return
        store.setKeys(providerId, listOf(key))
        sync()
        refresh(providerId)
    }

    fun removeProvider(providerId: String) {
        store.removeProvider(providerId)
        sync()
    }

    fun removeProvider(provider: Provider) = removeProvider(provider.id)

    /** Opens the form on a saved provider's settings to edit them. */
    fun editProvider(provider: Provider) = _state.update {
        editingId = provider.id
        it.copy(
            formOpen = true,
            form = AddForm(
                ProviderPresets.forBaseUrl(provider.baseUrl)?.label ?: ProviderPresets.custom.label,
                provider.kind, provider.baseUrl, store.providerKey(provider.id).orEmpty(), name = provider.name,
            ),
        )
    }

    /** Adds or drops [model] from the provider's list. */
    fun setModelEnabled(provider: Provider, model: String, enabled: Boolean) {
        val p = store.provider(provider.id) ?: return
        val models = if (enabled) (p.models + ModelOption(model)).distinctBy { it.id } else p.models.filter { it.id != model }
        store.saveProvider(p.copy(models = models), null, tested = !p.savedUntested)
        sync()
    }

    /** Marks whether [model] of the provider sees images. */
    fun setModelVision(providerId: String, model: String, vision: Boolean) {
        val p = store.provider(providerId) ?: return
        val base = ModelOptions.ofProvider(p, store.list()).firstOrNull { it.id == model }?.capabilities ?: ModelOptions.baseOf(p)
        val caps = base.copy(vision = vision)
        val models = p.models.map { if (it.id == model) it.copy(capabilities = caps) else it }
        store.saveProvider(p.copy(models = models), null, tested = !p.savedUntested)
        sync()
    }

    // ---- roles ----

    /** Puts [model] of [provider] on [role]. */
    fun use(role: ModelRole, provider: Provider, model: String, options: List<ModelOption>) {
        val caps = options.firstOrNull { it.id == model }?.capabilities
        val cfg = if (caps != null) store.configOf(provider.id, model) else store.configOf(provider.id, model)
        store.choose(role, RoleChoice.Model(cfg.id))
        sync()
    }

    fun pick(role: ModelRole, providerId: String, model: String) {
        val p = store.provider(providerId) ?: return
        use(role, p, model, ModelOptions.ofProvider(p, store.list()))
    }

    fun pickModel(role: ModelRole, providerId: String, model: String) = pick(role, providerId, model)

    /** Main gets this provider's model: the one Main already uses there, else its first. */
    fun setDefaultModel(provider: Provider, model: String) = pick(ModelRole.Main, provider.id, model)

    fun useAsMain(providerId: String) {
        val p = store.provider(providerId) ?: return
        val model = p.models.firstOrNull()?.id ?: return
        pick(ModelRole.Main, providerId, model)
    }

    /** Backup of Main; other roles simply take the model. */
    fun pickBackup(role: ModelRole, providerId: String, model: String) {
        if (role == ModelRole.Main) pickMainBackup(providerId, model) else pick(role, providerId, model)
        sync()
    }

    fun choose(role: ModelRole, choice: RoleChoice) {
        chooseRole(role, choice)
        sync()
    }

    /**
     * Picks a model typed by hand: its provider is listed first and the model is picked only when
     * the listing works; [done] runs after either outcome.
     */
    fun pickManual(role: ModelRole, providerId: String, model: String, done: () -> Unit = {}) {
        val p = store.provider(providerId) ?: return done()
        _state.update { it.copy(manualPick = it.manualPick + (providerId to ListState.Running)) }
        scope.launch {
            when (val r = ProviderStore.listAvailable(p.kind, store.providerKey(p.id).orEmpty(), p.baseUrl, store.clientHeaders(p))) {
                is ModelListResult.Failed ->
                    _state.update { it.copy(manualPick = it.manualPick + (providerId to ListState.Failed(r.error.message ?: r.error.toString()))) }
                else -> {
                    setModelEnabled(p, model, true)
                    store.markTested(providerId, model)
                    pick(role, providerId, model)
                    _state.update { it.copy(manualPick = it.manualPick - providerId, pickToProbe = null) }
                }
            }
            done()
        }
    }

    fun clearManualPick() = _state.update { it.copy(manualPick = emptyMap()) }

    fun setReasoningEffort(role: ModelRole, effort: String?) {
        store.setReasoningEffort(role, effort)
        sync()
    }

    /** Saves the context settings of the config [configId]; false when its provider is gone. */
    fun setModelContext(configId: String, settings: ModelContextSettings): Boolean {
        val cfg = store.list().firstOrNull { it.id == configId } ?: return false
        return store.setContextSettings(cfg.providerId, cfg.model, settings).also { sync() }
    }

    // ---- sign-ins ----

    /** Shows a device code the xAI sign-in published. */
    fun publishDevice(challenge: DeviceChallenge) {
        val p = DevicePrompt.of(challenge)
        _state.update {
            it.copy(accountSignIn = it.accountSignIn.copy(provider = AccountProvider.Xai, running = true, userCode = p.userCode, openUrl = p.openUrl, expiresAtMs = p.expiresAtMs))
        }
        browser?.let(::XaiSessionOpener)?.invoke(p.openUrl)
    }

    /** A ChatGPT sign-in's outcome; the account kinds' go through [AccountOutcomeCollector]. */
    private fun onChatGptOutcome(providerId: String?, failure: String?, o: com.dradedex.agent.settings.AccountOutcome) {
        _state.update { ui ->
            if (providerId != null) snapshot(ui.copy(chatGptSignIn = ListState.Idle, signedInProvider = providerId, chatGptWelcome = true))
            else ui.copy(chatGptSignIn = ListState.Failed(failure ?: ""))
        }
        signIns.consumeOutcome(o)
    }

    fun signedInShown() = _state.update { it.copy(signedInProvider = null) }

    fun dismissChatGptWelcome() = _state.update { it.copy(chatGptWelcome = false) }

    fun dismissAccountFailure() = _state.update { it.copy(accountSignIn = it.accountSignIn.copy(failure = null)) }

    fun cancelAccountSignIn() {
        signIns.cancel()
        _state.update { it.copy(accountSignIn = AccountSignInUi()) }
    }

    fun cancelChatGptSignIn() {
        signIns.cancel()
        _state.update { it.copy(chatGptSignIn = ListState.Idle) }
    }

    /** Signs the account provider out: its key is dropped, the provider stays. */
    fun signOutAccount(providerId: String) {
        store.setKeys(providerId, emptyList())
        sync()
    }

    fun signOutAccount(provider: Provider) = signOutAccount(provider.id)

    fun signOutChatGpt(providerId: String) = signOutAccount(providerId)

    /**
     * Starts the sign-in of [account]: xAI by device code (its code shows on the sheet and its page
     * opens in the browser), OpenRouter on its key page, which calls back to this phone.
     */
    fun signInWithAccount(account: AccountProvider) {
        _state.update { it.copy(accountSignIn = AccountSignInUi(provider = account, running = true)) }
        val started = when (account) {
            AccountProvider.Xai -> signIns.start(SignInTarget.Xai) { publish ->
                store.signInXai(AccountEndpoints.xai(ProviderStore.modelHttp), AccountEndpoints.xaiApi, publish, XaiSessionPublisher(this@ModelSetupViewModel))
            }
            AccountProvider.OpenRouter -> signIns.start(SignInTarget.OpenRouter) {
                val flow = AccountEndpoints.openRouter(ProviderStore.modelHttp)
                val pkce = Pkce.create()
                LoopbackCallback().use { callback ->
                    browser?.let(::OpenRouterKeyOpener)?.invoke(flow.authUrl(callback.url, pkce))
                    val code = callback.await { failure -> browser?.page(failure) ?: failure.orEmpty() }
                    browser?.returnToApp()
                    store.signInOpenRouter(flow, AccountEndpoints.openRouterApi, code, pkce)
                }
            }
        }
        if (!started) _state.update { it.copy(accountSignIn = it.accountSignIn.copy(running = false)) }
    }

    /** Starts the ChatGPT sign-in by device code; the sign-in service keeps it alive while the user is away. */
    fun signInWithChatGpt() {
        val started = signIns.start(SignInTarget.ChatGpt) { publish ->
            store.signInChatGpt(AccountEndpoints.chatGpt(ProviderStore.modelHttp), AccountEndpoints.chatGptApi, publish)
        }
        if (started) _state.update { it.copy(chatGptSignIn = ListState.Running) }
    }

    /** Leaves a sign-in for the key form of its kind. */}
