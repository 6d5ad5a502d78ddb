/*
 * Implements the phone_set_wheel tool. It resolves an element ref against a screen read, asks the
 * current screen to turn that wheel to a text value, and turns the resulting WheelOutcome into a
 * JSON ToolExecution. Expired refs and no_app_open go through the shared ctx.action failure path.
 * Every other outcome goes to result, which renames raw wheel error codes and reports how far the
 * wheel moved.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.WheelOutcome
import com.dradedex.agent.core.uistate.action
import com.dradedex.agent.core.uistate.screen
import com.dradedex.agent.core.uistate.withPortRef
import com.dradedex.agent.core.tool.FAILURE_MESSAGES

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** phone_set_wheel — turns an on-screen wheel picker to a target value.
 *  The ref must come from the latest screen snapshot. */
object SetWheel : PhoneTool {

    override val def = ToolDef(
        "phone_set_wheel",
        Prompts.tool("phone_set_wheel"),
        mapOf(
            "ref" to str("Element ref such as @e3 from the latest read of this screen; " +
                "must be paired with its snapshotId. The wheel itself, or the item it currently shows."),
            "snapshotId" to str("snapshotId of the screen read that produced the ref. " +
                "A mismatch returns ref_expired."),
            "value" to str("The value the wheel should show, as written on it, e.g. 9, 40, 2026, PM, Beijing."),
        ),
        listOf("ref", "snapshotId", "value"),
    )

    override val verb = Verb.SetWheel
    override val risk = Risk.Write
    override val batchable = true
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val label = "拨滚轮"
    override val logged = true
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, "value")


    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // A missing ref is reported as an argument error before any screen work starts.
        val ref = args.ref() ?: throw ArgError("ref", "required")
        // Surrounding spaces are trimmed so the value matches the text as it appears on the wheel.
        val value = args.str("value", max = 60)!!.trim()
        return ctx.withPortRef(ref) { r ->
            val snapshot = ctx.screen
            val outcome = snapshot.setWheel(r.first, r.second, value)
            // These two errors are about the ref or the app rather than the wheel, so they skip
            // the wheel-specific error renaming in result.
            if (outcome.error == "ref_expired" || outcome.error == "no_app_open") {
                ctx.action(ActionResult.Failed(outcome.error))
            } else {
                SetWheel.result(outcome, value)
            }
        }
    }

    /**
     * ok mirrors reached. For realized, at least one attempt is needed and the value must change:
     * moving from "8" to "9" in 2 attempts is realized, while a wheel already showing the target
     * (0 attempts, or value equal to from) is not, even though it is reached.
     */
    fun result(o: WheelOutcome, value: String) = ToolExecution(
        buildJsonObject {
            put("ok", o.reached)
            // The error and message keys are written only on failure; a null or unlisted raw error
            // becomes wheel_not_reached.
            if (!o.reached) {
                val error = when (o.error) {
                    "not_moving" -> "wheel_not_moving"
                    "at_end" -> "wheel_at_end"
                    "not_a_wheel" -> "not_a_wheel"
                    "unknown_value" -> "wheel_unreadable"
                    else -> "wheel_not_reached"
                }
                put("error", error)
                put(
                    "message",
                    listOfNotNull(FAILURE_MESSAGES.getValue(error), o.hint).joinToString(" "),
                )
            }
            put("target", value)
            o.value?.let { put("value", it) }
            o.from?.let { put("from", it) }
            put("attempts", o.attempts)
            put("method", o.method)
            // On failure the hint is already inside message, so it is added as its own key only on
            // success.
            if (o.reached) o.hint?.let { put("hint", it) }
        },
        // Only flag realized when the wheel actually moved.
        realized = o.attempts > 0 && o.value != o.from,
    )
}
