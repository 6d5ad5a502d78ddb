package com.dradedex.agent.core.model

import okhttp3.OkHttpClient

/**
 * A [ChatModel] for one model of one provider: requests are written and read by its wire kind
 * ([endpoint]) and sent through [HttpSupport] on [http].
 */
class ProviderChatModel(
    override val name: String,
    override val capabilities: Capabilities,
    private val endpoint: ModelEndpoint,
    private val http: OkHttpClient,
    private val baseUrl: String,
    /** The key (or account token) at the time of each request. */
    private val apiKey: () -> String?,
    /** Provider name for traces and usage. */
    private val provider: String = "",
    private val headers: () -> Map<String, String> = { emptyMap() },
    private val reasoningEffort: String? = null,
    private val onUsage: (Usage) -> Unit = {},
) : StreamingChatModel {
    private val endpointId = endpoint.id(baseUrl)

    private fun call(system: String?, messages: List<Message>, tools: List<ToolSpec>, stream: Boolean) =
        ChatCall(baseUrl, apiKey(), name, system, messages, tools, stream, provider, headers(), reasoningEffort)

    private fun failIfError(raw: RawResponse) {
        if (raw.status !in 200..299) throw ModelErrors.fromHttp(raw.status, raw.body, HttpSupport.retryAfterMs(raw.retryAfter, raw.body), name)
    }

    private fun done(reply: ModelReply): ModelReply {
        reply.usage?.let(onUsage)
        return reply
    }

    override suspend fun complete(system: String?, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
        val raw = HttpSupport.execute(http, endpoint.request(call(system, messages, tools, stream = false)))
        failIfError(raw)
        return done(endpoint.readReply(raw.body, endpointId))
    }

    override suspend fun completeStreaming(
        system: String?,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply {
        if (!capabilities.streaming) {
            return complete(system, messages, tools).also { r -> r.text.takeIf { it.isNotEmpty() }?.let(onText) }
        }
        val reader = endpoint.streamReader(endpointId, onText)
        val raw = HttpSupport.stream(http, endpoint.request(call(system, messages, tools, stream = true)), reader::onData)
        failIfError(raw)
        // A server that ignored the stream flag answered with one JSON body.
        if (raw.body.isNotEmpty()) return done(endpoint.readReply(raw.body, endpointId)).also { r ->
            r.text.takeIf { it.isNotEmpty() }?.let(onText)
        }
        return done(reader.finish())
    }

    companion object {
        /** Lists the models of a provider by its wire kind. */
        suspend fun listModels(
            endpoint: ModelEndpoint,
            http: OkHttpClient,
            baseUrl: String,
            apiKey: String?,
            headers: Map<String, String>,
        ): ModelListResult = try {
            val raw = HttpSupport.execute(http, endpoint.listRequest(baseUrl, apiKey, headers))
            when {
                raw.status in 200..299 -> ModelListResult.Listed(endpoint.readModelList(raw.body).distinct())
                raw.status == 401 || raw.status == 403 -> ModelListResult.Failed(ModelErrors.fromHttp(raw.status, raw.body, null, ""))
                else -> ModelListResult.Unlisted(raw.status, ModelErrors.detail(raw.body))
            }
        } catch (e: ModelError) {
            ModelListResult.Failed(e)
        }
    }
}
