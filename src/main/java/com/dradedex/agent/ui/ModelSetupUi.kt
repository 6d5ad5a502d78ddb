package com.dradedex.agent.ui

import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.ModelOptions
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.settings.RoleChoices
import com.dradedex.agent.voice.SpeechChoice
import com.dradedex.agent.voice.SystemCapability

/**
 * The read model the setup wizard draws from.
 *
 * The screen that renders it only reads it; the predicates below answer its questions from
 * the state held here.
 */
data class ModelSetupUi(
    val form: AddForm,
    val formOpen: Boolean = false,
    val providers: List<Provider> = emptyList(),
    val configs: List<ProviderConfig> = emptyList(),
    val roles: RoleChoices = RoleChoices(),
    /** Ids of the providers that have a key saved. */
    val keyed: Set<String> = emptySet(),
    /** How many keys each provider has saved. */
    val keyCounts: Map<String, Int> = emptyMap(),
    /** Per-provider state of reading its model list. */
    val listing: Map<String, ListState> = emptyMap(),
    /** The signed-in ChatGPT account, or null. */
    val chatGptAccount: ChatGptAccount? = null,
    /** State of the ChatGPT sign-in flow. */
    val chatGptSignIn: ListState = ListState.Idle,
    /** Whether the ChatGPT welcome note is shown. */
    val chatGptWelcome: Boolean = false,
    /** Set when revoking the ChatGPT sign-in could not be confirmed. */
    val chatGptRevokeUnconfirmed: Boolean = false,
    /** The xAI subscription account, or null. */
    val xaiAccount: SubscriptionAccount? = null,
    /** The OpenRouter subscription account, or null. */
    val openRouterAccount: SubscriptionAccount? = null,
    /** Shared state of the account sign-in flows. */
    val accountSignIn: AccountSignInUi = AccountSignInUi(),
    /** The provider that was just signed in, or null. */
    val signedInProvider: String? = null,
    /** A note on what the last probe reported, or null. */
    val probeNote: String? = null,
    /** The provider that must be probed before one of its models is picked as Main. */
    val pickToProbe: String? = null,
    /** Per-provider state of a manual model listing inside the pick card. */
    val manualPick: Map<String, ListState> = emptyMap(),
    /** Per-provider state of a retest. */
    val retest: Map<String, ListState> = emptyMap(),
    val speech: SpeechChoice = SpeechChoice.Auto,
    /** What the device can do for speech on its own. */
    val systemSpeech: SystemCapability = SystemCapability(false, false),
    /** The provider whose speech test is running, or null. */
    val speechTesting: String? = null,
) {
    /** The saved key count; a keyed provider without a count has one. */
    fun keyCount(providerId: String): Int =
        keyCounts[providerId] ?: if (providerId in keyed) 1 else 0

    /**
     * A keyed provider with no stored count reports one key and so is not multi-key.
     */
    fun isMultiKey(providerId: String): Boolean = keyCount(providerId) > 1

    /**
     * With no providers the form is shown even when formOpen is false.
     */
    val showForm: Boolean get() = formOpen || providers.isEmpty()

    /** Whether picking a model of this provider as Main must wait for a probe. */
    fun probeBeforePick(role: ModelRole, providerId: String): Boolean =
        role == ModelRole.Main && (providerId == pickToProbe ||
            providers.firstOrNull { it.id == providerId }?.savedUntested == true)

    /** Continue needs Main to be set. */
    val canNext: Boolean get() = roles.main != null

    /**
     * Null both when the role resolves to no id and when that id has no entry in configs.
     */
    fun configFor(role: ModelRole): ProviderConfig? =
        roles.resolve(role)?.let { id -> configs.firstOrNull { it.id == id } }

    /**
     * Null when the config's provider is not in providers.
     */
    fun providerOf(cfg: ProviderConfig): Provider? = providers.firstOrNull { it.id == cfg.providerId }

    fun options(p: Provider): List<ModelOption> = ModelOptions.ofProvider(p, configs)

    /** The provider's model options, with the models that fill a role first. */
    fun sortedOptions(p: Provider): List<ModelOption> =
        options(p).sortedWith(compareBy<ModelOption> { if (rolesOf(p.id, it.id).isEmpty()) 1 else 0 })

    /** The roles a given model of a given provider is picked for. */
    fun rolesOf(providerId: String, model: String): List<ModelRole> =
        ModelRole.entries.filter { role ->
            val cfg = configFor(role)
            // cfg is null when the role resolves to nothing or to an id with no config, and then
            // no model matches.
            cfg != null && cfg.providerId == providerId && cfg.model == model
        }

    /** The roles whose config belongs to this provider. */
    fun rolesOf(p: Provider): List<ModelRole> =
        ModelRole.entries.filter { role -> configFor(role)?.providerId == p.id }

    /** The model ids of this provider that a role references but that were never tested. */
    fun unverified(p: Provider): List<String> =
        roles.referenced
            .mapNotNull { id -> configs.firstOrNull { it.id == id && it.providerId == p.id }?.model }
            .distinct()
            .filter { model -> p.untested(model) }

    /** Whether the provider was saved without a successful test. */
    fun untested(p: Provider): Boolean = p.savedUntested

    /** True on a provider that needs sign-in and is not signed in or keyed. */
    fun signedOut(p: Provider): Boolean = when (p.kind) {
        // A missing account counts as signed out, and saved keys do not matter for this kind or
        // the next.
        ProviderConfig.Kind.ChatGpt -> chatGptAccount == null || !chatGptAccount.signedIn
        ProviderConfig.Kind.Xai -> xaiAccount == null || !xaiAccount.signedIn
        else -> p.signIn != null && p.id !in keyed
    }

    /**
     * Is [model] of [providerId] picked for [role].
     *
     * Main matches any of its configs; other roles only their chosen model.
     */
    fun picked(role: ModelRole, providerId: String, model: String): Boolean =
        if (role == ModelRole.Main) {
            // Any id in mainConfigs counts, so a model can show as picked for Main through a
            // config other than roles.main.
            roles.mainConfigs.any { id ->
                configs.any { it.id == id && it.providerId == providerId && it.model == model }
            }
        } else {
            val choice = roles.get(role)
            // Only a Model choice can match; a null configId, or an id with no entry in configs,
            // yields false.
            choice is RoleChoice.Model && choice.configId?.let { id ->
                configs.firstOrNull { it.id == id }?.let { it.providerId == providerId && it.model == model } == true
            } == true
        }

    /** 1 when the model's config is Main, 2 when it is Main's backup, null otherwise. */
    fun mainRoleOrder(providerId: String, model: String): Int? {
        // Only the first config with this provider and model is checked, so if several configs
        // share the pair and a later one is Main or its backup, this returns null.
        val cfg = configs.firstOrNull { it.providerId == providerId && it.model == model } ?: return null
        return when (cfg.id) {
            // If Main and its backup name the same config, this branch wins and the result is 1.
            roles.main -> 1
            roles.mainBackup -> 2
            else -> null
        }
    }
}
