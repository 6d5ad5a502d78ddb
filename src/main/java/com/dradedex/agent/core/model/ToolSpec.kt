package com.dradedex.agent.core.model

/**
 * A tool the model may call. [parametersJsonSchema] is a JSON Schema describing the
 * arguments object, kept as raw JSON.
 */
data class ToolSpec(
    val name: String,
    val description: String,
    val parametersJsonSchema: String,
)
