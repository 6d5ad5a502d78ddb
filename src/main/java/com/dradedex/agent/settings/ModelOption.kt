package com.dradedex.agent.settings

import com.dradedex.agent.core.model.Capabilities
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A model a provider offers, with what is known of its capabilities and reasoning levels. */
@Serializable
data class ModelOption(
    val id: String,
    /** Known capabilities; null leaves the provider's defaults. */
    val capabilities: Capabilities? = null,
    /** Reasoning efforts the model takes; empty when unknown. */
    val reasoningLevels: List<String> = emptyList(),
)

object ModelOptions {
    /** A provider's defaults: its preset's capabilities (the custom preset's when none matches). */
    fun baseOf(provider: Provider): Capabilities =
        (ProviderPresets.forBaseUrl(provider.baseUrl) ?: ProviderPresets.forHost(provider.baseUrl) ?: ProviderPresets.custom).capabilities

    /**
     * The provider's models with their capabilities: a saved config's first, then what the listing
     * said, then the provider's defaults.
     */
    fun ofProvider(provider: Provider, configs: List<ProviderConfig>): List<ModelOption> = provider.models.map { m ->
        val saved = configs.firstOrNull { it.providerId == provider.id && it.model == m.id }?.capabilities
        m.copy(capabilities = saved ?: m.capabilities ?: baseOf(provider))
    }

    /** The model families a URL's preset names (empty for an unknown server). */
    fun familyOf(baseUrl: String): List<String> =
        (ProviderPresets.forBaseUrl(baseUrl.trim()) ?: ProviderPresets.forHost(baseUrl))?.familyTokens.orEmpty()
}

/** The reasoning efforts a configured model can be called with. */
data class ReasoningOptions(
    val levels: List<String>,
    /** The levels came from the provider's own listing rather than the kind's defaults. */
    val fromProvider: Boolean = false,
) {
    companion object {
        private val RESPONSES = listOf("minimal", "low", "medium", "high")

        /**
         * The options for [config]: the levels its listing named, else its kind's levels; null when
         * the kind takes no effort setting.
         */
        fun of(config: ProviderConfig, listed: ModelOption?): ReasoningOptions? {
            listed?.reasoningLevels?.takeIf { it.isNotEmpty() }?.let { return ReasoningOptions(it, fromProvider = true) }
            return when (config.kind) {
                ProviderConfig.Kind.OpenAiResponses, ProviderConfig.Kind.ChatGpt -> ReasoningOptions(RESPONSES)
                ProviderConfig.Kind.OpenAiCompat, ProviderConfig.Kind.Xai -> ReasoningOptions(emptyList())
                ProviderConfig.Kind.Anthropic, ProviderConfig.Kind.Gemini -> null
            }
        }
    }
}

/** Names for a connection. */
object ProviderConnection {
    /** A name from a URL: its preset's label, else the host without `www.`/`api.`. */
    fun nameForUrl(url: String): String {
        val preset = ProviderPresets.forBaseUrl(url.trim()) ?: ProviderPresets.forHost(url)
        preset?.label?.takeIf { it.isNotEmpty() }?.let { return it }
        val host = url.trim().toHttpUrlOrNull()?.host ?: return url.trim()
        return host.removePrefix("www.").removePrefix("api.")
    }

    /** How a config's connection is shown: its model and where it runs. */
    fun displayName(config: ProviderConfig): String = "${config.model} · ${nameForUrl(config.baseUrl)}"
}
