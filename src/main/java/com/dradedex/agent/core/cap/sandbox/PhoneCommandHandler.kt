/*
 * Single suspending entry point that takes a tool name and JSON arguments and returns JSON.
 */
package com.dradedex.agent.core.cap.sandbox

import kotlinx.serialization.json.JsonObject

interface PhoneCommandHandler {
    suspend fun call(tool: String, args: JsonObject): JsonObject
}
