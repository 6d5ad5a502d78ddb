package com.dradedex.agent.settings

import android.content.Context
import android.util.Log
import com.dradedex.agent.core.model.Capabilities
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.LoadBalancedChatModel
import com.dradedex.agent.core.model.ModelEndpoint
import com.dradedex.agent.core.model.ModelListResult
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.model.ModelSession
import com.dradedex.agent.core.model.ProviderChatModel
import com.dradedex.agent.core.model.Usage
import com.dradedex.agent.core.net.NetProxy
import com.dradedex.agent.core.usage.UsageKey
import com.dradedex.agent.core.usage.UsageLedger
import com.dradedex.agent.core.usage.UsagePurpose
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * How one model's HTTP client is set up: the client, the extra headers and the reasoning effort it
 * is called with, and where its token use is counted.
 */
data class ClientSetup(
    val http: OkHttpClient,
    val headers: () -> Map<String, String> = { emptyMap() },
    val reasoningEffort: String? = null,
    val onUsage: (Usage) -> Unit = {},
)

/**
 * The configured providers, their keys (sealed by [cipher]), the models picked for each
 * [ModelRole], and the [ChatModel]s built from them.
 */
class ProviderStore internal constructor(
    private val file: File,
    private val keysDir: File,
    private val cipher: KeyCipher,
    private val usage: UsageLedger?,
    private val userAgent: String,
    private val http: OkHttpClient = modelHttp,
) {
    /** Lets [get] find the app's store. */
    interface Owner {
        val providers: ProviderStore
    }

    @Serializable
    private data class Saved(
        val providers: List<Provider> = emptyList(),
        val configs: List<ProviderConfig> = emptyList(),
        val main: String? = null,
        val mainBackup: String? = null,
        val vision: String? = VISION_OFF,
        val light: String? = null,
        val efforts: Map<ModelRole, String> = emptyMap(),
        val groundingOverride: Map<ModelRole, Boolean> = emptyMap(),
        val pushAlerts: Boolean = true,
        val phoneNotifications: Boolean = true,
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var saved: Saved = runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrElse { Saved() }

    private val _providers = MutableStateFlow(saved.providers)
    private val _configs = MutableStateFlow(saved.configs)
    private val _roles = MutableStateFlow(rolesOf(saved))

    val providers: StateFlow<List<Provider>> = _providers.asStateFlow()
    val configs: StateFlow<List<ProviderConfig>> = _configs.asStateFlow()
    val roles: StateFlow<RoleChoices> = _roles.asStateFlow()

    val pushAlerts: Boolean get() = saved.pushAlerts
    val phoneNotifications: Boolean get() = saved.phoneNotifications

    fun list(): List<ProviderConfig> = _configs.value

    @Synchronized
    private fun update(change: (Saved) -> Saved) {
        val next = change(saved)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), next))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
        saved = next
        _providers.value = next.providers
        _configs.value = next.configs.map { effective(it, next.providers) }
        _roles.value = rolesOf(next)
    }

    /** A config's capabilities with its provider's context settings applied. */
    private fun effective(c: ProviderConfig, providers: List<Provider>): ProviderConfig {
        val s = providers.firstOrNull { it.id == c.providerId }?.contextSettings?.get(c.model) ?: return c
        val limits = s.limits(c.capabilities.contextTokens)
        return c.copy(capabilities = c.capabilities.copy(
            contextTokens = limits.window,
            compactionTriggerTokens = limits.trigger ?: c.capabilities.compactionTriggerTokens,
        ))
    }

    init {
        _configs.value = saved.configs.map { effective(it, saved.providers) }
    }

    // ---- keys ----

    private fun keyFile(providerId: String) = File(keysDir, providerId.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".key")

    /** The provider's keys, one per line as saved; empty when none. */
    fun providerKeys(providerId: String): List<String> = runCatching {
        cipher.decrypt(keyFile(providerId).readBytes()).decodeToString().lines().map { it.trim() }.filter { it.isNotEmpty() }
    }.getOrElse { emptyList() }

    /** The provider's first key. */
    fun providerKey(providerId: String): String? = providerKeys(providerId).firstOrNull()

    fun hasKey(providerId: String): Boolean = providerKeys(providerId).isNotEmpty()

    /** Saves the provider's keys (several keys are pooled with failover); an empty list removes them. */
    fun setKeys(providerId: String, keys: List<String>) {
        val f = keyFile(providerId)
        val clean = keys.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (clean.isEmpty()) { f.delete(); return }
        keysDir.mkdirs()
        f.writeBytes(cipher.encrypt(clean.joinToString("\n").toByteArray()))
    }

    // ---- providers and configs ----

    /**
     * Saves a provider (a new one, or an edit of [Provider.id]) with its [keys] and the models it
     * listed; [tested] tells whether the connection test passed.
     */
    fun saveProvider(provider: Provider, keys: List<String>?, tested: Boolean): Provider {
        val p = provider.copy(savedUntested = !tested)
        keys?.let { setKeys(p.id, it) }
        update { s ->
            val others = s.providers.filter { it.id != p.id }
            // A provider's configs follow its kind and address.
            val configs = s.configs.map { c -> if (c.providerId == p.id) c.copy(kind = p.kind, baseUrl = p.baseUrl) else c }
            s.copy(providers = others + p, configs = configs)
        }
        return p
    }

    fun provider(id: String): Provider? = _providers.value.firstOrNull { it.id == id }

    /** Replaces the provider's key with [key]; a blank key changes nothing. */
    fun updateProviderKey(providerId: String, key: String) {
        if (key.isBlank() || provider(providerId) == null) return
        setKeys(providerId, listOf(key))
    }

    /**
     * Sets the Main backup to [model] of [providerId] (made a config with [capabilities] when new);
     * a null id or model clears the backup.
     */
    fun useMainBackup(providerId: String?, model: String?, capabilities: Capabilities?) {
        if (providerId == null || model == null) {
            update { s -> fromRoles(s, rolesOf(s).copy(mainBackup = null)) }
            return
        }
        val id = ProviderConfig.idOf(providerId, model)
        if (_configs.value.none { it.id == id } && capabilities != null) {
            val p = provider(providerId) ?: return
            update { s -> s.copy(configs = s.configs + ProviderConfig(id, providerId, p.kind, p.baseUrl, model, capabilities)) }
        }
        val cfg = configOf(providerId, model)
        update { s ->
            val r = rolesOf(s)
            fromRoles(s, if (r.main == null) r.copy(main = cfg.id) else r.copy(mainBackup = cfg.id.takeIf { it != r.main }))
        }
    }

    /** A fresh provider id from [name]. */
    fun newProviderId(name: String): String {
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "provider" }
        val taken = _providers.value.map { it.id }.toSet()
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in taken }
    }

    /** Removes a provider, its keys and configs; roles pointing at them let go. */
    fun removeProvider(providerId: String) {
        keyFile(providerId).delete()
        update { s ->
            val configs = s.configs.filter { it.providerId != providerId }
            val kept = rolesOf(s).keepOnly(configs.map { it.id }.toSet())
            fromRoles(s.copy(providers = s.providers.filter { it.id != providerId }, configs = configs), kept)
        }
    }

    /** Marks [model] of a provider as answering a test call. */
    fun markTested(providerId: String, model: String) = update { s ->
        s.copy(providers = s.providers.map { if (it.id == providerId) it.copy(testedModels = it.testedModels + model, savedUntested = false) else it })
    }

    /** The config of [model] at [providerId], made with its preset's capabilities on first use. */
    fun configOf(providerId: String, model: String): ProviderConfig {
        val id = ProviderConfig.idOf(providerId, model)
        _configs.value.firstOrNull { it.id == id }?.let { return it }
        val p = _providers.value.first { it.id == providerId }
        val preset = ProviderPresets.forBaseUrl(p.baseUrl) ?: ProviderPresets.forHost(p.baseUrl) ?: ProviderPresets.custom
        val cfg = ProviderConfig(id, providerId, p.kind, p.baseUrl, model, preset.capabilities)
        update { s -> s.copy(configs = s.configs + cfg) }
        return _configs.value.first { it.id == id }
    }

    /** Saves a model's context settings; false when the provider is gone. */
    fun setContextSettings(providerId: String, model: String, settings: ModelContextSettings): Boolean {
        if (_providers.value.none { it.id == providerId }) return false
        update { s ->
            s.copy(providers = s.providers.map { if (it.id == providerId) it.copy(contextSettings = it.contextSettings + (model to settings)) else it })
        }
        return true
    }

    // ---- roles ----

    /** Points [role] at [choice]; false when the role refuses it. */
    fun choose(role: ModelRole, choice: RoleChoice): Boolean {
        val next = _roles.value.with(role, choice) ?: return false
        update { s -> fromRoles(s, next) }
        return true
    }

    /** Adds or removes [configId] among the Main roles (main plus one backup). */
    fun toggleMain(configId: String) = update { s -> fromRoles(s, rolesOf(s).toggleMain(configId)) }

    fun setReasoningEffort(role: ModelRole, effort: String?) = update { s ->
        s.copy(efforts = if (effort == null) s.efforts - role else s.efforts + (role to effort))
    }

    /** The config doing [role]'s job, or null. */
    fun configFor(role: ModelRole): ProviderConfig? =
        _roles.value.resolve(role)?.let { id -> _configs.value.firstOrNull { it.id == id } }

    fun setGroundingOverride(role: ModelRole, on: Boolean) = update { s -> s.copy(groundingOverride = s.groundingOverride + (role to on)) }

    /** Records whether the vision model was checked to place taps from what it sees. */
    fun setVisionGroundingVerified(verified: Boolean) {
        val cfg = configFor(ModelRole.Vision) ?: return
        update { s ->
            s.copy(configs = s.configs.map { if (it.id == cfg.id) it.copy(capabilities = it.capabilities.copy(groundingVerified = verified)) else it })
        }
    }

    fun setPushAlerts(enabled: Boolean) = update { it.copy(pushAlerts = enabled) }

    fun setPhoneNotifications(enabled: Boolean) = update { it.copy(phoneNotifications = enabled) }

    fun chatGptProvider(): Provider? = _providers.value.firstOrNull { it.kind == ProviderConfig.Kind.ChatGpt }

    // ---- models ----

    /** Headers every request of [provider] carries. */
    fun clientHeaders(provider: Provider): Map<String, String> = buildMap {
        put("User-Agent", userAgent)
        if (provider.signIn == "openrouter" || provider.baseUrl.contains("openrouter.ai")) {
            put("X-Title", userAgent.substringBefore('/'))
        }
    }

    /** The model for [role], or null when the role has no model (or its provider has no key). */
    fun modelFor(role: ModelRole): ChatModel? = runCatching { build(role, null) }.getOrNull()

    /** The model for [role] in one task [session]; throws when the role has no usable model. */
    fun modelFor(role: ModelRole, session: ModelSession): ChatModel = build(role, session)

    private fun build(role: ModelRole, session: ModelSession?): ChatModel {
        val roles = _roles.value
        val ids = if (role == ModelRole.Main || (role == ModelRole.Light && roles.light == RoleChoice.SameAsMain)) {
            roles.mainConfigs
        } else {
            listOfNotNull(roles.resolve(role))
        }
        val configs = ids.mapNotNull { id -> _configs.value.firstOrNull { it.id == id } }
        require(configs.isNotEmpty()) { "no model chosen for $role" }
        val effort = roles.reasoningEffort(role)
        val purpose = UsagePurpose.valueOf(role.name)
        // Every key of every chosen config joins the pool, in order: main's keys, then the backup's.
        val models = configs.flatMap { cfg ->
            val provider = _providers.value.firstOrNull { it.id == cfg.providerId } ?: return@flatMap emptyList()
            val preset = ProviderPresets.forBaseUrl(provider.baseUrl)
            val setup = ClientSetup(
                http = http,
                headers = {
                    clientHeaders(provider) + listOfNotNull(
                        preset?.sessionHeader?.let { h -> session?.let { h to it.id } },
                    )
                },
                reasoningEffort = effort,
                onUsage = { u -> usage?.record(UsageKey(cfg.providerId, cfg.model, purpose), u) },
            )
            val keys = providerKeys(provider.id).ifEmpty { listOf<String?>(null) }
            keys.map { key -> ProviderStoreModelFactory(this)(cfg, key, null, setup) }
        }
        require(models.isNotEmpty()) { "no provider for $role" }
        return if (models.size == 1) models.single() else LoadBalancedChatModel(models, onEvent = ProviderStoreBuildModelLogger(this))
    }

    /** A model of [config] called with [key] over [endpoint] (null: the config's kind). */
    fun buildModel(config: ProviderConfig, key: String?, endpoint: ModelEndpoint?, setup: ClientSetup): ChatModel =
        ProviderChatModel(
            name = config.model,
            capabilities = config.capabilities,
            endpoint = endpoint ?: config.kind.endpoint,
            http = setup.http,
            baseUrl = config.baseUrl,
            apiKey = { key },
            provider = config.providerId,
            headers = setup.headers,
            reasoningEffort = setup.reasoningEffort,
            onUsage = setup.onUsage,
        )

    fun logPool(line: String) {
        runCatching { Log.i(TAG, line) }
    }

    private fun rolesOf(s: Saved) = RoleChoices(
        main = s.main,
        mainBackup = s.mainBackup,
        vision = choiceOf(s.vision),
        light = choiceOf(s.light),
        reasoningEfforts = s.efforts,
    )

    private fun fromRoles(s: Saved, r: RoleChoices) = s.copy(
        main = r.main,
        mainBackup = r.mainBackup,
        vision = nameOf(r.vision),
        light = nameOf(r.light),
        efforts = r.reasoningEfforts,
    )

    companion object {
        private const val TAG = "HanaProviders"
        private const val VISION_OFF = "\u0000off"
        private const val SAME_AS_MAIN = "\u0000main"

        private fun choiceOf(v: String?): RoleChoice = when (v) {
            VISION_OFF -> RoleChoice.Off
            null, SAME_AS_MAIN -> RoleChoice.SameAsMain
            else -> RoleChoice.Model(v)
        }

        private fun nameOf(c: RoleChoice): String = when (c) {
            RoleChoice.Off -> VISION_OFF
            RoleChoice.SameAsMain -> SAME_AS_MAIN
            is RoleChoice.Model -> c.configId
        }

        /** The HTTP client model calls share: the app's proxy, long reads for slow thinking. */
        val modelHttp: OkHttpClient by lazy {
            NetProxy.sharedClientBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        fun get(context: Context): ProviderStore = (context.applicationContext as Owner).providers

        fun create(context: Context, usage: UsageLedger, userAgent: String): ProviderStore = ProviderStore(
            File(context.filesDir, "providers-v1.json"),
            File(context.filesDir, "provider-keys"),
            KeystoreKeyCipher("hana-provider-keys"),
            usage,
            userAgent,
        )

        /** Lists the models a server at [baseUrl] offers for [apiKey], in its wire [kind]. */
        suspend fun listAvailable(
            kind: ProviderConfig.Kind,
            apiKey: String,
            baseUrl: String,
            headers: Map<String, String>,
        ): ModelListResult = ProviderChatModel.listModels(kind.endpoint, modelHttp, baseUrl.trim(), apiKey.trim(), headers)
    }
}
