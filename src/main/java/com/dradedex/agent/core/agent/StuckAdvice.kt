/*
 * Turns one step's guard verdicts and typed text into the next plateau state and at most one
 * advice line. Progress resets the warning count and the per-place typing counts. Give-up advice
 * replaces repeated-input advice when both apply.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.guard.Severity
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Pure anti-loop policy: count repeated guard warnings and typed text, then emit one advice line. */
internal object StuckAdvice {
    private val STUCK_CODES = setOf(
        "no_progress",
        "no_new_state",
        "read_loop",
        "state_cycle",
        "same_state",
        "repeating_action",
    )

    fun next(s: StuckState, input: StuckInput): Pair<StuckState, String?> {
        // Warn-level stuck verdicts add to the carried count: for example, 1 carried plus 1 new
        // gives 2, which triggers the give-up advice below.
        val warnings = (if (input.progressed) 0 else s.warnings) +
            input.verdicts.count { it.severity == Severity.Warn && it.code in STUCK_CODES }
        var typed = if (input.progressed) emptyMap() else s.typed
        var advice: String? = null
        input.typed?.let { text ->
            val key = "${input.place}\u0000$text"
            val count = (typed[key] ?: 0) + 1
            typed = typed + (key to count)
            // Any severity of stuck code counts here, unlike the Warn-only count above.
            if (count >= 2 && input.verdicts.any { it.code in STUCK_CODES }) {
                advice = Feedback.format(
                    "repeated_input_advice",
                    "text" to text,
                    "times" to count,
                    "answer_or_failure" to ANSWER_OR_FAILURE,
                )
            }
        }
        if (warnings >= 2 && input.verdicts.any { it.code in STUCK_CODES }) {
            advice = Feedback.format("give_up_advice", "answer_or_failure" to ANSWER_OR_FAILURE)
        }
        return StuckState(warnings, typed) to advice
    }

    fun typedText(verb: Verb?, args: JsonObject, content: JsonObject?): String? {
        if (verb != Verb.TypeText) return null
        // Only successful typing that is explicitly marked non-secret is counted.
        if (content?.get("ok") != JsonPrimitive(true) || content?.get("secret") != JsonPrimitive(false)) return null
        return (args["text"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }
}
