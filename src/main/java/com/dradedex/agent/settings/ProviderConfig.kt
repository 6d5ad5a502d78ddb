package com.dradedex.agent.settings

import com.dradedex.agent.core.model.AnthropicWire
import com.dradedex.agent.core.model.Capabilities
import com.dradedex.agent.core.model.GeminiWire
import com.dradedex.agent.core.model.ModelEndpoint
import com.dradedex.agent.core.model.OpenAiChatWire
import com.dradedex.agent.core.model.ResponsesWire
import kotlinx.serialization.Serializable

/** One model of one provider, as the roles pick it. */
@Serializable
data class ProviderConfig(
    /** `providerId/model`. */
    val id: String,
    val providerId: String,
    val kind: Kind,
    val baseUrl: String,
    val model: String,
    val capabilities: Capabilities,
) {
    /** The wire kind a provider speaks. */
    @Serializable
    enum class Kind {
        OpenAiCompat,
        OpenAiResponses,
        Anthropic,
        Gemini,
        /** A ChatGPT account signed in instead of a key; speaks Responses. */
        ChatGpt,
        /** An xAI account signed in by device code; speaks OpenAI-compatible chat. */
        Xai,
        ;

        /** The request builder and response reader of this kind. */
        val endpoint: ModelEndpoint
            get() = when (this) {
                OpenAiCompat, Xai -> OpenAiChatWire
                OpenAiResponses, ChatGpt -> ResponsesWire
                Anthropic -> AnthropicWire
                Gemini -> GeminiWire
            }
    }

    companion object {
        fun idOf(providerId: String, model: String) = "$providerId/$model"
    }
}

/** A configured provider: where it is, how it is reached, its listed models and their context settings. */
@Serializable
data class Provider(
    val id: String,
    val name: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    /** The models the server listed (or the user typed). */
    val models: List<ModelOption> = emptyList(),
    /** The account service the key came from by sign-in ("openrouter"), or null for a pasted key. */
    val signIn: String? = null,
    /** Saved although the connection test did not pass. */
    val savedUntested: Boolean = false,
    /** Models that answered a test call. */
    val testedModels: Set<String> = emptySet(),
    val contextSettings: Map<String, ModelContextSettings> = emptyMap(),
) {
    val modelContextSettings: Map<String, ModelContextSettings> get() = contextSettings

    /** Whether [model] never answered a test call. */
    fun untested(model: String): Boolean = model !in testedModels
}
