/*
 * Serializes routes to JSON, ignoring unknown keys on decode and writing default-valued fields on
 * encode.
 */
package com.dradedex.agent.core.replay

import kotlinx.serialization.json.Json

object RouteCodec {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    fun encode(r: Route): String = json.encodeToString(Route.serializer(), r)
    fun decode(s: String): Route = json.decodeFromString(Route.serializer(), s)
}
