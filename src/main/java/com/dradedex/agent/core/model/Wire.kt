package com.dradedex.agent.core.model

import kotlinx.serialization.json.JsonObject

/** The raw answer of one HTTP exchange: status, the retry-after header and the body read whole. */
data class RawResponse(
    val status: Int,
    val retryAfter: String?,
    val body: String,
    /** Receives later packets of the same exchange (a trace attempt records them). */
    val onPacket: ((String) -> Unit)? = null,
)

/** The wire protocol a request is written in, so a trace can read its blocks back. */
enum class InferenceProtocol { OpenAiChat, OpenAiResponses, Anthropic, Gemini }

/**
 * Tag set on a model request (OkHttp `Request.tag`): what was asked, of whom, in which protocol,
 * for the run trace to record the attempt.
 */
data class InferenceRequest(
    val provider: String,
    val model: String,
    val protocol: InferenceProtocol,
    val body: JsonObject,
    val messages: List<Message>,
)

/**
 * One task's identity toward the model services: [id] keys prompt caches and goes in the
 * providers' session header, so one task's requests are seen as one session.
 */
data class ModelSession(val id: String) {
    companion object {
        fun create(): ModelSession = ModelSession(java.util.UUID.randomUUID().toString())
    }
}

/** What listing a provider's models gave: the ids, or why there is no list. */
sealed interface ModelListResult {
    data class Listed(val models: List<String>) : ModelListResult

    /** The server answered but has no listing (or refused it); a model can still be typed. */
    data class Unlisted(val status: Int, val detail: String) : ModelListResult

    data class Failed(val error: Throwable) : ModelListResult
}
