package com.dradedex.agent.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Opaque signed-thinking marker encoding and decoding. Markers exist to preserve
 * the signature of provider-generated thinking blocks.
 */
object SignedThinking {
    /** Encode an endpoint-qualified signed thinking marker. */
    fun signed(
        endpoint: String,
        signature: String,
    ): String =
        buildJsonObject {
            put("endpoint", endpoint)
            put("signature", signature)
        }.toString()

    /** Encode an endpoint-qualified redacted thinking marker. */
    fun redacted(
        endpoint: String,
        data: String,
    ): String =
        buildJsonObject {
            put("endpoint", endpoint)
            put("redacted", data)
        }.toString()

    /**
     * Rebuild the thinking wire block under the request-time active
     * endpoint. Mismatch, malformed value, parse failure, or absent marker omits
     * the provider-owned block.
     */
    fun block(
        p: Part.Thinking,
        endpoint: String,
    ): JsonObject? {
        val opaque = p.opaque ?: return null
        // A value that is not valid JSON, or not a JSON object, yields null instead of throwing.
        val marker = runCatching { Json.parseToJsonElement(opaque) as? JsonObject }.getOrNull() ?: return null
        // A marker without an endpoint, or from a different endpoint, is dropped, so a signature
        // is only sent back to the endpoint that issued it.
        if (
            ((marker["endpoint"] as? JsonPrimitive)?.contentOrNull
                ?: return null) != endpoint
        ) {
            return null
        }
        (marker["redacted"] as? JsonPrimitive)?.contentOrNull?.let { redacted ->
            return buildJsonObject {
                put("type", "redacted_thinking")
                put("data", redacted)
            }
        }
        (marker["signature"] as? JsonPrimitive)?.contentOrNull?.let { signature ->
            return buildJsonObject {
                put("type", "thinking")
                // The text comes from the part; only the signature comes from the marker.
                put("thinking", p.text)
                put("signature", signature)
            }
        }
        // The endpoint matched, but the marker holds neither key.
        return null
    }
}
