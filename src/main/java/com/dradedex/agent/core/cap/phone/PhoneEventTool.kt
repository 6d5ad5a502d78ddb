/*
 * Exposes a phone tool that waits for UI events from the screen state and returns them as JSON.
 * Any mode other than "watch" returns the single event from nextEvent, while watch mode collects a
 * list from watchEvents within the same timeout. Event text in either path goes through
 * Untrusted.wrapWithin with a 2000 limit before it is returned.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.screen
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PhoneEventTool : PhoneTool {
    override val verb = Verb.PhoneEvent
    override val risk = Risk.Read
    override val label = "等待界面事件"
    override val yieldsToSteer = true

    override val def = ToolDef(
        "phone_event",
        Prompts.tool("phone_event"),
        mapOf(
            "kind" to str(
                "window, content, notification, or any.",
                listOf("window", "content", "notification", "any"),
            ),
            "mode" to str("once returns the next event; watch collects events during the timeout.", listOf("once", "watch")),
            "packageName" to str("Optional package name filter."),
            "timeoutMs" to int_("Maximum wait in milliseconds, 1-30000 (default 10000).", 1, 30_000),
            "maxEvents" to int_("Maximum events in watch mode, 1-100 (default 30).", 1, 100),
        ),
        listOf("kind"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // kind is the only required parameter in def, so the !! assumes it is present and throws
        // if it is missing.
        val kind = a.str("kind")!!
        val packageName = a.str("packageName", max = 200)
        // An absent timeoutMs falls back to 10000, widened to Long for the screen calls.
        val timeoutMs = (a.int_("timeoutMs", 1, 30_000) ?: 10_000).toLong()
        val mode = a.str("mode")
        // An absent or unrecognised mode also takes this single-event path.
        if (mode != "watch") {
            val ev = ctx.screen.nextEvent(kind, packageName, timeoutMs)
            return ToolExecution(buildJsonObject {
                put("ok", ev != null)
                // A null event, meaning nothing arrived in time, is reported as ok=false with
                // error "timeout" and no event fields.
                if (ev == null) put("error", "timeout")
                else {
                    put("type", ev.kind)
                    put("packageName", ev.packageName)
                    put("text", Untrusted.wrapWithin(ev.text.orEmpty(), 2000))
                }
            })
        }
        // maxEvents is read only in watch mode and defaults to 30.
        val max = a.int_("maxEvents", 1, 100) ?: 30
        val events = ctx.screen.watchEvents(kind, packageName, timeoutMs, max)
        return ToolExecution(buildJsonObject {
            // Three collected events give ok=true and count=3; an empty list gives ok=false,
            // count=0, an empty events array and the timeout error below.
            put("ok", events.isNotEmpty())
            put("count", events.size)
            put("events", JsonArray(events.map {
                buildJsonObject {
                    put("type", it.kind)
                    put("packageName", it.packageName)
                    put("text", Untrusted.wrapWithin(it.text.orEmpty(), 2000))
                }
            }))
            if (events.isEmpty()) put("error", "timeout")
        })
    }
}
