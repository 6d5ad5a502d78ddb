package com.dradedex.agent.core.guard

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One guard's finding about the run: which rule ([id]), how serious, and the facts behind it. */
data class GuardVerdict(
    val id: String,
    val severity: Severity,
    val detail: JsonObject,
) {
    /** The rule's code (read_loop, repeating_action ...); the same as [id]. */
    val code: String get() = id

    /** The verdict as the model sees it in a tool result: code, severity and the facts. */
    fun toJson(): JsonObject = JsonObject(mapOf("code" to JsonPrimitive(id), "severity" to JsonPrimitive(severity.wire)) + detail)
}
