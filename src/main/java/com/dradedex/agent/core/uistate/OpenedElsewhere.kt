package com.dradedex.agent.core.uistate

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An app an action opened on another display than the agent's, e.g. on the user's screen. */
data class OpenedElsewhere(val packageName: String, val onUserScreen: Boolean) {
    fun toJson(): JsonObject = JsonObject(
        mapOf("package" to JsonPrimitive(packageName), "onUserScreen" to JsonPrimitive(onUserScreen)),
    )
}
