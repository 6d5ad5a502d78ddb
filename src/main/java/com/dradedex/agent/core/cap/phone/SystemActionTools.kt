/*
 * Helpers for shaping system-handled tool results as JSON. The base result comes from action; on
 * success, systemResult adds handledBy, screenOpened and any fields from the caller's builder, and
 * merges the hints. The hint extension chooses the hint text for that builder, and local formats
 * epoch milliseconds as a minute-precision local time string.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.uistate.SystemActionResult
import com.dradedex.agent.core.uistate.action
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sunday-first order, so index 0 is SUN.
 */
internal val WEEKDAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

/** Builds the result for a system-handled tool, adding extra fields and joining both hints on success. */
internal fun systemResult(ctx: ToolContext, res: SystemActionResult, more: JsonObjectBuilder.() -> Unit): ToolExecution {
    val execution = action(ctx, res.result)
    // Failed results are returned untouched, with no extra fields or hint merging.
    if (execution.content["ok"] != JsonPrimitive(true)) return execution
    val content = buildJsonObject {
        res.handledBy?.let { put("handledBy", it) }
        if (res.showing) put("screenOpened", true)
        more.invoke(this)
    }
    // The base hint comes first, joined by a space, so hints "A" and "B" become "A B".
    val hint = listOfNotNull((execution.content["hint"] as? JsonPrimitive)?.content, (content["hint"] as? JsonPrimitive)?.content).joinToString(" ")
    // On duplicate keys the right-hand map wins, so extra fields override base ones, and the
    // joined hint replaces both.
    val merged = execution.content + content + if (hint.isEmpty()) emptyMap() else mapOf("hint" to JsonPrimitive(hint))
    return ToolExecution(JsonObject(merged), changed = execution.changed)
}

/** Puts the hint; when silent and a screen is showing, the screen-opened notice is used instead. */
internal fun JsonObjectBuilder.hint(normal: String?, res: SystemActionResult, silent: Boolean) {
    val text = if (silent && res.showing) Feedback.get("system_action.screen_opened") else normal
    text?.let { put("hint", it) }
}

private val LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Uses the device's default zone and drops seconds.
 */
internal fun local(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(LOCAL_TIME)
