@file:JvmName("SchemaKt")

package com.dradedex.agent.core.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Schema of a string argument; [enum] lists the values it may take. */
fun str(description: String, enum: List<String>? = null): JsonObject = buildJsonObject {
    put("type", "string")
    put("description", description)
    enum?.let { put("enum", JsonArray(it.map(::JsonPrimitive))) }
}

/** Schema of an integer argument, bounded by [min] and [max] when given. */
fun int(desc: String, min: Int? = null, max: Int? = null): JsonObject = buildJsonObject {
    put("type", "integer")
    put("description", desc)
    min?.let { put("minimum", it) }
    max?.let { put("maximum", it) }
}

/** Schema of an integer argument within [min]..[max]. */
fun int_(description: String, min: Int, max: Int): JsonObject = int(description, min, max)

/** Schema of a boolean argument. */
fun bool(description: String): JsonObject = buildJsonObject {
    put("type", "boolean")
    put("description", description)
}

/** Schema of an array of strings with at most [maxItems] items. */
fun strArray(description: String, maxItems: Int): JsonObject = buildJsonObject {
    put("type", "array")
    put("description", description)
    put("items", buildJsonObject { put("type", "string") })
    put("maxItems", maxItems)
}
