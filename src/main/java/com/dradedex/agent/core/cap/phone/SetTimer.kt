/*
 * Defines the phone_set_timer tool, which checks a duration and an optional label, sends a
 * SystemAction.SetTimer to the phone screen, and wraps the returned status with systemResult plus
 * a copy of the request. After a successful run, observations records one fact naming the app that
 * handled it.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Entry
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.SystemAction

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** phone_set_timer — starts a countdown timer through the phone's clock app. */
object SetTimer : PhoneTool {
    override val def = ToolDef(
        "phone_set_timer",
        Prompts.tool("phone_set_timer"),
        mapOf(
            "seconds" to int_("Length of the timer in seconds, 1-86400.", 1, 86400),
            "label" to str("Optional label shown with the timer."),
        ),
        listOf("seconds"),
    )

    override val verb = Verb.SetTimer
    override val risk = Risk.Write
    override val entry = Entry.Alone
    override val label = "设计时器"
    override val logged = true
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = o.seconds()

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The bounds repeat the schema's 1-86400 range, and seconds is a required argument in def.
        val seconds = a.int_("seconds", 1, 86400)!!
        // The label is capped at 100 characters; when it is absent, null goes to
        // SystemAction.SetTimer and no label key is written under requested.
        val timerLabel = a.str("label", max = 100)
        val s = ctx.phone.screen.systemAction(SystemAction.SetTimer(seconds, timerLabel))
        return systemResult(ctx, s) {
            put(
                "requested", buildJsonObject {
                    put("seconds", seconds)
                    timerLabel?.let { put("label", it) }
                },
            )
            hint(null, s, true)
        }
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // Only a JSON boolean true counts as success; a missing ok, false, or the string "true"
        // gives no observations.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        // Falls back to a fixed app name when handledBy is absent or JSON null.
        val app = (r.content["handledBy"] as? JsonPrimitive)?.contentOrNull ?: "时钟 App"
        return listOf(
            Observation(ObsKind.Fact, "$name 把 ${o.seconds()} 的计时器交给了 $app", "phone")
        )
    }

    /**
     * Gives null when seconds is missing or JSON null, otherwise the raw text plus a unit, so 300
     * becomes "300 s".
     */
    private fun JsonObject.seconds(): String? = (this["seconds"] as? JsonPrimitive)?.contentOrNull?.let { "$it s" }
}
