package com.dradedex.agent.core.model

import com.dradedex.agent.core.net.ProxyFailure

/** Why a model call failed, in a provider-neutral set the loop and the pool act on. */
sealed class ModelError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** 401/403: the key is wrong or has no right to this model. */
    class Auth(val detail: String = "") : ModelError("auth failed${suffix(detail)}")

    /** The account ran out of balance or quota. */
    class QuotaExceeded(val detail: String = "") : ModelError("quota exceeded${suffix(detail)}")

    /** 429; [retryAfterMs] from the header or body when the server named one. */
    class RateLimited(val retryAfterMs: Long? = null) : ModelError("rate limited")

    class ChatGptLimitReached(val retryAfterMs: Long? = null) : ModelError("ChatGPT usage limit reached")

    class ChatGptNotEligible(val detail: String = "") : ModelError("ChatGPT plan not eligible${suffix(detail)}")

    /** The account sign-in for [account] is no longer valid. */
    class SignInExpired(val account: String) : ModelError("$account sign-in expired")

    class AccountPlanNotAllowed(val account: String, val detail: String = "") :
        ModelError("$account plan not allowed${suffix(detail)}")

    class ModelNotAvailable(val model: String, val detail: String = "") :
        ModelError("model $model not available${suffix(detail)}")

    class ModelNotFound(val model: String, val detail: String = "") :
        ModelError("model $model not found${suffix(detail)}")

    class ToolsUnsupported(val model: String) : ModelError("model $model does not support tools")

    class ContextTooLong(val detail: String = "") : ModelError("context too long${suffix(detail)}")

    class ContentRefused(val detail: String = "") : ModelError("content refused${suffix(detail)}")

    /** Any other HTTP failure. */
    class Server(val status: Int, val detail: String = "") : ModelError("HTTP $status${suffix(detail)}")

    /** The connection failed or broke before a response. */
    class Network(cause: Throwable) : ModelError("network: ${cause.message ?: cause.javaClass.simpleName}", cause)

    /** The configured proxy failed. */
    class Proxy(val failure: ProxyFailure, cause: Throwable? = null) : ModelError("proxy: $failure", cause)

    /** A stream ended before the reply was complete. */
    class StreamCut(val detail: String = "") : ModelError("stream cut${suffix(detail)}")

    /** The response could not be read. */
    class BadResponse(message: String) : ModelError(message)

    private companion object {
        fun suffix(detail: String) = if (detail.isEmpty()) "" else ": $detail"
    }
}
