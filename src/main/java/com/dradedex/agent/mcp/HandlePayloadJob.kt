/*
 * Forwards one incoming server request to the endpoint's dispatcher, passing along its id, method
 * and params object.
 */
package com.dradedex.agent.mcp

import kotlin.collections.emptyMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal suspend fun handlePayloadJob(
    endpoint: HttpMcpEndpoint,
    config: McpHttpServerConfig,
    session: McpNegotiatedSession,
    msgId: JsonElement,
    method: String,
    obj: JsonObject,
) {
    // A missing or non-object "params" field is passed on as an empty object.
    endpoint.dispatchServerRequest(
        config,
        session,
        msgId,
        method,
        obj["params"] as? JsonObject ?: JsonObject(emptyMap()),
    )
}
