/*
 * Gives the model one tool for creating and managing timed plans that belong to the current
 * conversation. A call with no conversation id stops at once; otherwise "op" picks one of three
 * paths: listing plans, acting on an existing plan by id through scheduleAdmin, or the default
 * create path. Create checks the goal, the timing arguments and the condition/reminder pair, works
 * out the first fire time, builds a TriggerDefinition and passes it to scheduleTrigger. Every
 * rejection comes back as a JSON object with a reason string rather than as an exception.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.action.ActionRisk
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.tool.strArray
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.core.trigger.nextCalendarAt

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ScheduleTask : AgentTool {
    override val verb = Verb.ScheduleTask
    override val risk = Risk.External
    override val approvalRisk = com.dradedex.agent.core.action.Risk(ActionRisk.External)

    override val offScreen = true    // only records a plan — no screen interaction
    override val logged = true

    /**
     * The 525_600 upper bound for intervalMinutes is 365 days × 1440 minutes, and execute applies
     * the same range again when it reads the value.
     */
    override val def = ToolDef(
        "schedule_task",
        Prompts.tool("schedule_task"),
        mapOf(
            "op" to str(
                "create (default), list, pause, resume, delete, run_now, or reschedule.",
                listOf("create", "list", "pause", "resume", "delete", "run_now", "reschedule"),
            ),
            "triggerId" to str(
                "Plan ID returned by list or create; required for pause/resume/delete/run_now/reschedule.",
            ),
            "goal" to str("What to do when the time arrives."),
            "at" to str(
                "Optional first time as ISO 8601 with timezone. Required unless repeatAt is given.",
            ),
            "intervalMinutes" to int_(
                "Optional repeat interval in minutes; omit for one time.",
                1, 525_600,
            ),
            "repeatAt" to str(
                "Optional daily local clock time HH:mm, e.g. 09:00. " +
                    "Use for 'every day at 9' rather than a 1440-minute interval.",
            ),
            "repeatZone" to str(
                "IANA time zone for repeatAt, e.g. Asia/Shanghai; defaults to this device's zone.",
            ),
            "weekdays" to strArray(
                "Optional days for repeatAt: MON,TUE,WED,THU,FRI,SAT,SUN. Omit for every day.",
                7,
            ),
            "condition" to str("Optional read only condition to check using web or sandbox before running the goal."),
            "reminder" to str(
                "Optional fixed reminder text. If provided, deliver it directly at the scheduled time " +
                    "without running the model.",
            ),
            "whenIdle" to bool(
                "If true, run only while no foreground task is active; the watchdog retries while busy.",
            ),
        ),
        emptyList(),
    )

    /**
     * The tool is offered when either hook is present. With only scheduleAdmin, create ends with
     * "unavailable". With only scheduleTrigger, list and the management ops end that way.
     */
    override fun available(ctx: ToolContext) =
        ctx.config.scheduleTrigger != null || ctx.config.scheduleAdmin != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // This check comes before op is read, so every op, list included, answers
        // scheduled=false/no_thread when there is no conversation.
        val conversationId = ctx.config.conversationId ?: return ToolExecution(
            okObj { put("scheduled", false); put("reason", "no_thread") },
        )
        // A missing op counts as create. The "create" branch does nothing and falls through to the
        // code after this when. Every other branch returns from inside it.
        when (val op = a.str("op") ?: "create") {
            "list" -> {
                val admin = ctx.config.scheduleAdmin
                    ?: return ToolExecution(okObj { put("ok", false); put("reason", "unavailable") })
                val plans = admin.list(conversationId)
                return ToolExecution(okObj {
                    putJsonArray("plans") {
                        for (plan in plans) {
                            addJsonObject {
                                put("id", plan.id); put("threadId", plan.threadId)
                                put("goal", plan.goal)
                                put("enabled", plan.enabled)
                                put("nextAtMs", plan.nextAtMs)
                                // nextAtMs is also given as an ISO-8601 UTC string, so the model
                                // does not have to convert epoch milliseconds itself.
                                put("nextAt", Instant.ofEpochMilli(plan.nextAtMs).toString())
                                plan.reminderText?.let { put("reminder", it) }
                                // The interval is stored in milliseconds and turned back into
                                // whole minutes by integer division, e.g. 5_400_000 / 60_000 = 90.
                                plan.intervalMs?.let { put("intervalMinutes", it / 60_000) }
                                plan.calendarTime?.let { put("repeatAt", it) }
                                plan.calendarZone?.let { put("repeatZone", it) }
                                plan.conditionGoal?.let { put("condition", it) }
                            }
                        }
                    }
                })
            }
            "create" -> Unit
            else -> {
                val admin = ctx.config.scheduleAdmin
                    ?: return ToolExecution(okObj { put("ok", false); put("reason", "unavailable") })
                // Admin availability is checked first, so a call with no admin and no triggerId
                // reports "unavailable", not "missing_trigger_id".
                val triggerId = a.str("triggerId")
                    ?: return ToolExecution(okObj { put("changed", false); put("reason", "missing_trigger_id") })
                // Each admin call returns a Boolean. A false result is reported below as
                // plan_not_found.
                val changed = when (op) {
                    "pause" -> admin.setEnabled(conversationId, triggerId, false)
                    "resume" -> admin.setEnabled(conversationId, triggerId, true)
                    "run_now" -> admin.runNow(conversationId, triggerId)
                    "delete" -> admin.remove(conversationId, triggerId)
                    "reschedule" -> {
                        // A missing "at" and text that Instant.parse rejects both end up as
                        // invalid_time, because the error is caught and becomes null.
                        val at = runCatching {
                            val text = a.str("at") ?: error("missing time")
                            Instant.parse(text).toEpochMilli()
                        }.getOrNull() ?: return ToolExecution(
                            okObj { put("changed", false); put("reason", "invalid_time") },
                        )
                        // An instant equal to the current millisecond counts as not in the future.
                        if (at <= System.currentTimeMillis()) {
                            return ToolExecution(
                                okObj { put("changed", false); put("reason", "time_not_future") },
                            )
                        }
                        admin.reschedule(conversationId, triggerId, at)
                    }
                    else -> return ToolExecution(
                        okObj { put("changed", false); put("reason", "invalid_op") },
                    )
                }
                return ToolExecution(okObj {
                    put("changed", changed)
                    if (!changed) put("reason", "plan_not_found")
                })
            }
        }
        // The goal is the only required field for create, and it is read with a 4000 limit.
        val goal = a.str("goal", max = 4000)
            ?: return ToolExecution(okObj { put("scheduled", false); put("reason", "missing_goal") })
        val atText = a.str("at")
        val repeatAt = a.str("repeatAt")
        val minutes = a.int_("intervalMinutes", 1, 525_600)
        // Minutes become milliseconds, e.g. 90 → 5_400_000. The largest allowed value, 525_600 ×
        // 60_000 = 31_536_000_000, still fits in a Long.
        val interval = minutes?.toLong()?.times(60_000)
        // A daily clock time and a fixed interval cannot be combined, so giving both is refused
        // before any time is parsed.
        if (repeatAt != null && interval != null) {
            return ToolExecution(
                okObj { put("scheduled", false); put("reason", "repeat_and_interval_conflict") },
            )
        }
        // When no zone is given, the device's zone id is used. It is stored only when repeatAt is
        // set.
        val zone = a.str("repeatZone") ?: ZoneId.systemDefault().id
        // Names are matched case-insensitively to 1..7 with Monday as 1, e.g. ["mon","Fri"] →
        // [1,5]. An unknown name such as "MO" gives indexOf -1 + 1 = 0, which the next check
        // rejects. Duplicates are kept.
        val weekdays = a.strList("weekdays", 1, 7)?.map { day ->
            listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")
                .indexOf(day.uppercase()) + 1
        }.orEmpty()
        if (weekdays.any { it == 0 }) {
            return ToolExecution(okObj { put("scheduled", false); put("reason", "invalid_weekdays") })
        }
        // Weekdays only make sense together with a daily clock time.
        if (repeatAt == null && weekdays.isNotEmpty()) {
            return ToolExecution(
                okObj { put("scheduled", false); put("reason", "invalid_weekdays") },
            )
        }
        // Any exception thrown in this block becomes invalid_time.
        val first = runCatching {
            val explicit = atText?.let { Instant.parse(it).toEpochMilli() }
            if (repeatAt != null) {
                // Both results are thrown away. These calls only validate the text, so a bad HH:mm
                // or a bad zone id throws here.
                LocalTime.parse(repeatAt); ZoneId.of(zone)
                // The bound is the later of now and one millisecond before an explicit "at", so a
                // given "at" pushes the first calendar occurrence no earlier than that point.
                // Without "at", (0 - 1) always loses to now.
                val notBefore = maxOf(System.currentTimeMillis(), (explicit ?: 0L) - 1)
                nextCalendarAt(repeatAt, zone, weekdays, notBefore)
            } else explicit ?: throw IllegalStateException("missing time")
        }.getOrNull() ?: return ToolExecution(
            okObj {
                put("scheduled", false); put("reason", "invalid_time")
            },
        )
        val condition = a.str("condition", max = 2000)
        val reminder = a.str("reminder", max = 2000)
        // A reminder is delivered without running the model, while a condition is checked before
        // running the goal, so the two exclusively select different behaviour and cannot both be
        // set.
        if (reminder != null && condition != null) {
            return ToolExecution(
                okObj { put("scheduled", false); put("reason", "reminder_and_condition_conflict") },
            )
        }
        // Each create gets a fresh random UUID as its id. The weekdays list is empty when none
        // were given, and whenIdle defaults to false.
        val definition = TriggerDefinition(
            id = UUID.randomUUID().toString(),
            threadId = conversationId,
            goal = goal,
            atMs = first,
            intervalMs = interval,
            conditionGoal = condition,
            requireIdleSession = a.bool("whenIdle", false),
            reminderText = reminder,
            calendarTime = repeatAt,
            calendarZone = zone.takeIf { repeatAt != null },
            calendarWeekdays = weekdays,
        )
        // The hook is looked up only after all input checks, so bad input reports its own reason
        // even when scheduling is unavailable.
        val schedule = ctx.config.scheduleTrigger
            ?: return ToolExecution(
                okObj { put("scheduled", false); put("reason", "unavailable") },
            )
        // The result carries onTime and userNotified, and they shape the reply below.
        val scheduled = schedule(definition)
        return ToolExecution(okObj {
            put("scheduled", true)
            put("triggerId", definition.id)
            // atMs is the computed first fire time; with repeatAt this may differ from the raw
            // "at".
            put("atMs", first)
            if (!scheduled.onTime) {
                // The plan is saved either way; what is missing is the promise
                // that it fires when it is due. Say so here, in the result the
                // model reads, so the user is told rather than finding out
                // nothing happened at the time.
                put("exactAlarm", false)
                // userNotified appears only in this branch, so it is absent from results where the
                // plan is on time.
                put("userNotified", scheduled.userNotified)
                put(
                    "message",
                    "Saved, but the phone has not granted Hana the alarms & reminders " +
                        "permission, so this task may run late or not start at all. " +
                        (if (scheduled.userNotified) {
                            "Hana has just shown the user a notification that opens the setting. "
                        } else {
                            "The user has not been shown a prompt for it this time. "
                        }) + "Tell the user plainly that scheduled tasks need this permission " +
                        "and that it can be turned on from Hana's scheduled tasks page.",
                )
            }
        })
    }
}
