package com.dradedex.agent.core.tool

import com.dradedex.agent.core.model.ToolSpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A tool's name, description and argument schema: [props] maps each argument to its JSON schema
 * and [required] lists the arguments that must be given. The properties may be passed under any
 * of the names `props`, `parameters`, `properties` or `params`.
 */
class ToolDef(
    val name: String,
    val description: String,
    props: Map<String, JsonObject> = emptyMap(),
    val required: List<String> = emptyList(),
    parameters: Map<String, JsonObject>? = null,
    properties: Map<String, JsonObject>? = null,
    params: Map<String, JsonObject>? = null,
) {
    val props: Map<String, JsonObject> = parameters ?: properties ?: params ?: props

    /** The argument names a call may use. */
    val allowed: Set<String> get() = props.keys

    /** The definition as offered to the model: an object schema over [props]. */
    fun spec(): ToolSpec = ToolSpec(name, description, schema().toString())

    private fun schema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(props))
        if (required.isNotEmpty()) put("required", JsonArray(required.map { JsonPrimitive(it) }))
    }
}
