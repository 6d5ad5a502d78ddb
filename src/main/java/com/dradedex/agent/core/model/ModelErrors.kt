package com.dradedex.agent.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Maps a failed HTTP answer of a model service to a [ModelError]. */
object ModelErrors {
    /** The service's own error text: `error.message`, `error` or `message`, else the body. */
    fun detail(body: String): String {
        val o = runCatching { Wire.json.parseToJsonElement(body).jsonObject }.getOrNull()
        val err = o?.get("error")
        val text = (err as? JsonObject)?.let { Wire.str(it["message"]) } ?: Wire.str(err) ?: o?.let { Wire.str(it["message"]) }
        return (text ?: body).trim().take(300)
    }

    private fun code(body: String): String {
        val o = runCatching { Wire.json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return ""
        val err = o["error"] as? JsonObject
        return listOfNotNull(Wire.str(err?.get("code")), Wire.str(err?.get("type")), Wire.str(err?.get("status")), Wire.str(o["code"]))
            .joinToString(" ").lowercase()
    }

    /** [retryAfterMs]: the wait the server named (header or body), for a 429. */
    fun fromHttp(status: Int, body: String, retryAfterMs: Long?, model: String): ModelError {
        val detail = detail(body)
        val text = (code(body) + " " + detail).lowercase()
        val quota = listOf("insufficient_quota", "quota", "balance", "billing", "credit", "余额", "额度").any { it in text }
        val context = listOf("context_length", "context length", "maximum context", "too many tokens", "prompt is too long", "input is too long", "exceeds the context").any { it in text }
        val tools = ("tool" in text || "function" in text) && listOf("not support", "unsupported", "does not support").any { it in text }
        return when {
            status == 401 -> ModelError.Auth(detail)
            status == 402 -> ModelError.QuotaExceeded(detail)
            status == 429 && quota -> ModelError.QuotaExceeded(detail)
            status == 429 -> ModelError.RateLimited(retryAfterMs)
            status == 403 && quota -> ModelError.QuotaExceeded(detail)
            status == 403 && model.isNotEmpty() && "model" in text -> ModelError.ModelNotAvailable(model, detail)
            status == 403 -> ModelError.Auth(detail)
            status == 404 -> ModelError.ModelNotFound(model, detail)
            context || status == 413 -> ModelError.ContextTooLong(detail)
            tools -> ModelError.ToolsUnsupported(model)
            status == 400 && listOf("content_filter", "content policy", "safety", "refused").any { it in text } -> ModelError.ContentRefused(detail)
            status == 400 && "model" in text && listOf("not found", "does not exist", "invalid model", "unknown model").any { it in text } ->
                ModelError.ModelNotFound(model, detail)
            else -> ModelError.Server(status, detail)
        }
    }
}
