package com.dradedex.agent.core.model

/** A model the agent can ask: the conversation goes in, one reply comes back. */
interface ChatModel {
    /** The model id (or a pool's label), for logs and traces. */
    val name: String

    val capabilities: Capabilities

    suspend fun complete(
        system: String?,
        messages: List<Message>,
        tools: List<ToolSpec>,
    ): ModelReply
}

/** A model's answer: its parts, why it stopped and what it used (null when the endpoint did not say). */
data class ModelReply(
    val parts: List<Part>,
    val stopReason: StopReason,
    val usage: Usage?,
) {
    val text: String get() = parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
    val toolCalls: List<Part.ToolCall> get() = parts.filterIsInstance<Part.ToolCall>()
}

/** How an endpoint caches a repeated prompt prefix: on its own, or only where the request marks it. */
@kotlinx.serialization.Serializable
enum class PromptCaching { Implicit, Explicit }

/** What a model (or a pool of them) can do. */
@kotlinx.serialization.Serializable
data class Capabilities(
    val toolCalls: Boolean = true,
    val vision: Boolean = false,
    /** The context window in tokens. */
    val contextTokens: Int = 64_000,
    val streaming: Boolean = true,
    val thinkingByDefault: Boolean = false,
    val promptCaching: PromptCaching = PromptCaching.Implicit,
    /** Token count from which the conversation is compacted; null leaves it to the window. */
    val compactionTriggerTokens: Int? = null,
    /** Images kept raw in one request. */
    val maxImages: Int = if (vision) DEFAULT_MAX_IMAGES else 0,
    /** Whether this vision model was checked to place taps from what it sees. */
    val groundingVerified: Boolean = false,
) {
    /** The presets' form: a window and a compaction trigger by those names. */
    constructor(
        streaming: Boolean,
        vision: Boolean,
        contextWindow: Int,
        thinkingByDefault: Boolean,
        promptCaching: PromptCaching,
        contextTriggerTokens: Int?,
    ) : this(
        toolCalls = true,
        vision = vision,
        contextTokens = contextWindow,
        streaming = streaming,
        thinkingByDefault = thinkingByDefault,
        promptCaching = promptCaching,
        compactionTriggerTokens = contextTriggerTokens,
    )

    companion object {
        const val DEFAULT_MAX_IMAGES = 3
    }
}
