package com.dradedex.agent.task

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.dradedex.agent.core.trigger.ScheduleAdmin
import com.dradedex.agent.core.trigger.Scheduled
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.core.trigger.TriggerWindow
import com.dradedex.agent.core.trigger.TriggerWindowState
import com.dradedex.agent.core.trigger.nextCalendarAt
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The saved plans (triggers) and their due runs (windows), with the alarms that fire them.
 *
 * Plans live in `filesDir/triggers-v1.json`. Each plan that is enabled has one alarm at its
 * [TriggerDefinition.nextAtMs]; the alarm's broadcast reaches [TriggerAlarmReceiver], which
 * [fire]s the plan: a window `"<id>@<dueAtMs>"` is claimed, the plan moves on to its next time (or
 * is switched off when it does not repeat), and the goal is started as a task carrying the window
 * key, so the task's result is recorded on that window ([delivered], [actionFailed],
 * [interrupted]).
 */
object TriggerRuntime {
    const val ACTION_FIRE = "com.dradedex.agent.task.TRIGGER_FIRE"
    const val EXTRA_TRIGGER = "com.dradedex.agent.task.TRIGGER"
    const val RECEIVER = "com.dradedex.agent.task.TriggerAlarmReceiver"

    /** Windows kept per plan; older ones are dropped. */
    private const val KEEP_WINDOWS = 20

    @Serializable
    data class Snapshot(
        val triggers: List<TriggerDefinition> = emptyList(),
        val windows: List<TriggerWindow> = emptyList(),
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()

    private fun file(context: Context) = File(context.applicationContext.filesDir, "triggers-v1.json")

    /** Everything saved now; an unreadable file reads as no plans. */
    fun snapshot(context: Context): Snapshot = synchronized(lock) {
        val f = file(context)
        if (!f.isFile) return Snapshot()
        runCatching { json.decodeFromString(Snapshot.serializer(), f.readText()) }.getOrDefault(Snapshot())
    }

    private fun save(context: Context, snapshot: Snapshot) {
        val f = file(context)
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(json.encodeToString(Snapshot.serializer(), snapshot))
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
    }

    private fun <T> edit(context: Context, block: (Snapshot) -> Pair<Snapshot, T>): T = synchronized(lock) {
        val (next, result) = block(snapshot(context))
        save(context, next)
        result
    }

    fun list(context: Context): List<TriggerDefinition> = snapshot(context).triggers

    /** Saves [definition] (replacing a plan of the same id) and arms its alarm. */
    fun schedule(context: Context, definition: TriggerDefinition): Scheduled {
        edit(context) { s -> s.copy(triggers = s.triggers.filter { it.id != definition.id } + definition) to Unit }
        arm(context, definition)
        return Scheduled(onTime = canScheduleExactly(context), userNotified = false)
    }

    fun setEnabled(context: Context, id: String, enabled: Boolean): Boolean {
        val changed = edit(context) { s ->
            val t = s.triggers.firstOrNull { it.id == id } ?: return@edit s to null
            // Switched back on, a plan whose time has passed is due at its next time from now.
            val next = if (enabled && t.nextAtMs <= System.currentTimeMillis()) nextAfter(t, System.currentTimeMillis()) ?: System.currentTimeMillis() else t.nextAtMs
            val u = t.copy(enabled = enabled, nextAtMs = next)
            s.copy(triggers = s.triggers.map { if (it.id == id) u else it }) to u
        } ?: return false
        if (enabled) arm(context, changed) else disarm(context, id)
        return true
    }

    /** Moves the plan's next run to [atMs] and re-arms it. */
    fun reschedule(context: Context, id: String, atMs: Long): Boolean {
        val changed = edit(context) { s ->
            val t = s.triggers.firstOrNull { it.id == id } ?: return@edit s to null
            val u = t.copy(nextAtMs = atMs, enabled = true)
            s.copy(triggers = s.triggers.map { if (it.id == id) u else it }) to u
        } ?: return false
        arm(context, changed)
        return true
    }

    /** Deletes the plan and its windows, and cancels its alarm. */
    fun remove(context: Context, id: String): Boolean {
        val found = edit(context) { s ->
            s.copy(triggers = s.triggers.filter { it.id != id }, windows = s.windows.filter { it.triggerId != id }) to
                s.triggers.any { it.id == id }
        }
        disarm(context, id)
        return found
    }

    /** Fires the plan at once, outside its schedule, through the same path as its alarm. */
    fun runNow(context: Context, id: String): Boolean {
        if (list(context).none { it.id == id && it.enabled }) return false
        context.sendBroadcast(fireIntent(context, id))
        return true
    }

    /** Arms every enabled plan again (alarms do not survive a reboot or a reinstall). */
    fun rearm(context: Context) {
        list(context).filter { it.enabled }.forEach { arm(context, it) }
    }

    /**
     * The alarm of plan [id] went off: claims its window, moves the plan on, and returns the plan
     * with the window key to start it under; null when the plan is gone or switched off.
     */
    fun fire(context: Context, id: String, now: Long = System.currentTimeMillis()): Pair<TriggerDefinition, String>? {
        val fired = edit(context) { s ->
            val t = s.triggers.firstOrNull { it.id == id && it.enabled } ?: return@edit s to null
            // Fired before its time (run now): a window of its own, and the schedule stays as it is.
            val early = now < t.nextAtMs
            val due = if (early) now else t.nextAtMs
            val next = if (early) t.nextAtMs else nextAfter(t, maxOf(now, due))
            val u = if (next == null) t.copy(enabled = false) else t.copy(nextAtMs = next)
            val window = TriggerWindow(t.id, due, TriggerWindowState.Claimed)
            val windows = (s.windows.filter { !(it.triggerId == id && it.dueAtMs == due) } + window)
                .let { all -> all.filter { it.triggerId != id } + all.filter { it.triggerId == id }.takeLast(KEEP_WINDOWS) }
            s.copy(triggers = s.triggers.map { if (it.id == id) u else it }, windows = windows) to (u to key(t.id, due))
        } ?: return null
        val (plan, windowKey) = fired
        if (plan.enabled) arm(context, plan)
        return plan to windowKey
    }

    /** The window [key] was handed to a task (or a reminder was posted). */
    fun dispatched(context: Context, key: String, action: Boolean) =
        mark(context, key, if (action) TriggerWindowState.ActionDispatched else TriggerWindowState.Dispatched)

    fun delivered(context: Context, key: String) = mark(context, key, TriggerWindowState.Delivered)

    fun actionFailed(context: Context, key: String, reason: String) = mark(context, key, TriggerWindowState.Failed)

    /** The run of window [key] was cut off; whether its result arrived is not known. */
    fun interrupted(context: Context, key: String, reason: String) = mark(context, key, TriggerWindowState.Unknown)

    /** The condition of window [key] did not hold, so nothing was done. */
    fun skipped(context: Context, key: String) = mark(context, key, TriggerWindowState.Skipped)

    private fun mark(context: Context, key: String, state: TriggerWindowState) {
        val (id, due) = parseKey(key) ?: return
        edit(context) { s ->
            s.copy(windows = s.windows.map { if (it.triggerId == id && it.dueAtMs == due) it.copy(state = state) else it }) to Unit
        }
    }

    fun key(triggerId: String, dueAtMs: Long) = "$triggerId@$dueAtMs"

    private fun parseKey(key: String): Pair<String, Long>? {
        val at = key.lastIndexOf('@')
        if (at <= 0) return null
        return key.substring(at + 1).toLongOrNull()?.let { key.substring(0, at) to it }
    }

    /** The plan's next time after [after]: by interval, by calendar, or none for a one-shot plan. */
    fun nextAfter(t: TriggerDefinition, after: Long): Long? = when {
        t.calendarTime != null && t.calendarZone != null ->
            nextCalendarAt(t.calendarTime, t.calendarZone, t.calendarWeekdays, after)
        t.intervalMs != null && t.intervalMs > 0 -> {
            var next = t.nextAtMs
            while (next <= after) next += t.intervalMs
            next
        }
        else -> null
    }

    fun canScheduleExactly(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: false
    }

    /** The system page where the user allows exact alarms for this app. */
    fun exactAlarmSettings(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun fireIntent(context: Context, id: String): Intent =
        Intent(ACTION_FIRE).setClassName(context.packageName, RECEIVER).putExtra(EXTRA_TRIGGER, id)

    private fun pending(context: Context, id: String, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(context, id.hashCode(), fireIntent(context, id), flags or PendingIntent.FLAG_IMMUTABLE)

    private fun arm(context: Context, t: TriggerDefinition) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = pending(context, t.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        if (canScheduleExactly(context)) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.nextAtMs, intent)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.nextAtMs, intent)
        }
    }

    private fun disarm(context: Context, id: String) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        pending(context, id, PendingIntent.FLAG_NO_CREATE)?.let { alarms.cancel(it); it.cancel() }
    }

    /** The plans of one conversation, as the schedule tool manages them. */
    fun admin(context: Context): ScheduleAdmin = object : ScheduleAdmin {
        private fun owns(threadId: String, id: String) = list(context).any { it.id == id && it.threadId == threadId }
        override suspend fun list(threadId: String) = list(context).filter { it.threadId == threadId }
        override suspend fun setEnabled(threadId: String, triggerId: String, enabled: Boolean) =
            owns(threadId, triggerId) && setEnabled(context, triggerId, enabled)
        override suspend fun runNow(threadId: String, triggerId: String) =
            owns(threadId, triggerId) && runNow(context, triggerId)
        override suspend fun remove(threadId: String, triggerId: String) =
            owns(threadId, triggerId) && remove(context, triggerId)
        override suspend fun reschedule(threadId: String, triggerId: String, atMs: Long) =
            owns(threadId, triggerId) && reschedule(context, triggerId, atMs)
    }
}
