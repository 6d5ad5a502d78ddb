package com.dradedex.agent.core.guard

import com.dradedex.agent.core.model.Part
import kotlinx.serialization.json.JsonObject

/**
 * Watches one capability's off-screen actions within a task (repeated failures, a spent budget).
 * One instance lives for one task.
 */
interface OffScreenGuard {
    /** The stop verdict once the guard has latched one, else null. */
    val stop: GuardVerdict?

    /** The refusal for a call of [tool] when the guard's budget is spent, else null. */
    fun exhausted(tool: String): JsonObject?

    /** [call] with its arguments ([args], already parsed) capped to what the guard still allows. */
    fun capTimeout(call: Part.ToolCall, args: JsonObject): Part.ToolCall

    /** The verdicts on one finished call of [tool] whose result was [content]. */
    fun result(tool: String, args: JsonObject, content: JsonObject): List<GuardVerdict>
}
