/*
 * Opens the system calendar's new-event editor prefilled from the agent's arguments; the person
 * still has to save the event. The execute method validates the title and times, then sends one
 * system action through the phone screen. It marks the app as opened only when that action
 * succeeds, and it reports the requested values back to the agent. Later, the observations method
 * reads that result and records an unsaved-event fact, but only when the result is ok and names a
 * handler.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Entry
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.SystemAction

import java.time.ZoneId

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Create a calendar event by filling the system calendar app. The agent supplies
 * the schedule details; the app opens the event editor prefilled, and the person
 * saves.
 */
object AddCalendarEvent : PhoneTool {
    override val verb = Verb.AddCalendarEvent
    override val label = "添加日程"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true

    override val def = ToolDef(
        name = "phone_add_calendar_event",
        description = Prompts.tool("phone_add_calendar_event"),
        properties = mapOf(
            "title" to str("Event title."),
            "start" to str("Start as local date-time yyyy-MM-ddTHH:mm (e.g. 2026-11-02T14:30), or a date yyyy-MM-dd with allDay=true."),
            "end" to str("Optional end, same format as start. Defaults to one hour after start (one day for all-day events)."),
            "allDay" to bool("All-day event (default false)."),
            "location" to str("Optional location."),
            "description" to str("Optional notes."),
        ),
        required = listOf("title", "start"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val title = args.str("title", max = 200)!!
        val allDay = args.bool("allDay", false)
        val zone = ZoneId.systemDefault()

        // Start and end are parsed with the same allDay flag and zone, so both land on one
        // epoch-millisecond scale and can be compared directly; a string that fails to parse
        // becomes an ArgError.
        val startMs = CalendarTime.parse(args.str("start")!!, allDay, zone)
            ?: throw ArgError("start", "must look like 2026-11-02T14:30 (or 2026-11-02 with allDay=true)")
        // End is optional, so null here means no end was given; the default end is filled in only
        // inside the action below.
        val endMs = args.str("end")?.let {
            CalendarTime.parse(it, allDay, zone) ?: throw ArgError("end", "must use the same format as start")
        }
        // Only a strictly earlier end is rejected, so an end equal to start passes. For example, a
        // start of 14:30 with an end of 14:00 throws.
        if (endMs != null && endMs < startMs) throw ArgError("end", "must not be before start")

        ctx.refusedPay = null
        val r = ctx.phone.screen.systemAction(
            SystemAction.AddCalendarEvent(
                title = title,
                startMillis = startMs,
                endMillis = endMs ?: CalendarTime.defaultEnd(startMs, allDay),
                allDay = allDay,
                location = args.str("location", max = 200),
                description = args.str("description", max = 2000),
            ),
        )
        // The appOpened flag is set only for an Ok result, so a failed or refused action leaves it
        // unchanged.
        if (r.result is ActionResult.Ok) ctx.appOpened = true

        return systemResult(ctx, r) {
            put("requested", buildJsonObject {
                put("title", title)
                put("start", local(startMs))
                // The requested block echoes only what the agent supplied, so a defaulted end is
                // left out rather than reported.
                if (endMs != null) put("end", local(endMs))
                if (allDay) put("allDay", true)
            })
            hint(Feedback["calendar.opened"], r, false)
        }
    }

    override fun logTarget(args: JsonObject, result: ToolExecution, ctx: ToolContext): String? =
        (args["title"] as? JsonPrimitive)?.contentOrNull

    override fun observations(args: JsonObject, result: ToolExecution, log: EvidenceLog): List<Observation> {
        // Nothing is observed unless ok is exactly JSON true and a handler is named; any other
        // result yields an empty list.
        if (result.content["ok"] != JsonPrimitive(true)) return emptyList()
        val handler = (result.content["handledBy"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
        return listOf(Observation(ObsKind.Fact, "$name 打开了 $handler 的新日程页(还没保存)", "phone"))
    }
}
