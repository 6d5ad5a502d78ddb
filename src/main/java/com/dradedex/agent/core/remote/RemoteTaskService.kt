package com.dradedex.agent.core.remote

import kotlinx.coroutines.delay
import java.util.UUID

/**
 * Remote task rules over [tasks]: checks what a remote caller asks, waits by polling every
 * [pollMs] ms, and turns refusals into [RemoteTaskError]s.
 */
class RemoteTaskService(private val tasks: RemoteTasks, private val pollMs: Long = 250) {

    /** A wait's end: the task as last seen and whether its state changed meanwhile. */
    data class Waited(val task: RemoteTask, val changed: Boolean)

    data class SteerReceipt(val taskId: String, val messageId: String)

    /** [status] is the task's status when the cancel was not accepted. */
    data class Cancellation(val taskId: String, val accepted: Boolean, val status: String?)

    fun start(goal: String, conversation: String?): RemoteTask {
        val g = goal.trim()
        if (g.isEmpty()) throw RemoteTaskError.General("goal must not be empty")
        if (g.length > MAX_GOAL) throw RemoteTaskError.General("goal is longer than $MAX_GOAL characters")
        if (conversation != null && !isConversation(conversation)) throw RemoteTaskError.BadConversation(conversation)
        return when (val out = tasks.start(g, conversation)) {
            is StartOutcome.Started -> out.task
            is StartOutcome.Refused -> throw RemoteTaskError.General(out.message)
        }
    }

    fun get(id: String): RemoteTask = tasks.get(id) ?: throw RemoteTaskError.NoSuchTask(id)

    /**
     * Waits up to [timeoutS] seconds (1..[MAX_WAIT_S]) for the task's description to change or the
     * task to end; returns at once when it has already ended.
     */
    suspend fun wait(id: String, timeoutS: Int): Waited {
        val first = get(id)
        val before = RemoteStatus.describe(first)
        if (RemoteStatus.finished(RemoteStatus.of(first.state))) return Waited(first, false)
        val deadline = System.currentTimeMillis() + timeoutS.coerceIn(1, MAX_WAIT_S) * 1_000L
        var last = first
        while (System.currentTimeMillis() < deadline) {
            delay(pollMs)
            last = get(id)
            if (RemoteStatus.describe(last) != before) return Waited(last, true)
        }
        return Waited(last, false)
    }

    /** Answers the task's open question; returns the task id. */
    fun answer(id: String, text: String): String {
        val t = text.trim()
        if (t.isEmpty()) throw RemoteTaskError.General("text must not be empty")
        if (t.length > MAX_ANSWER) throw RemoteTaskError.General("text is longer than $MAX_ANSWER characters")
        val task = get(id)
        when (RemoteStatus.of(task.state)) {
            "waiting_for_answer" -> Unit
            "waiting_on_phone" -> throw RemoteTaskError.NeedsPhone(id)
            else -> throw RemoteTaskError.QuestionClosed(id)
        }
        if (!tasks.answer(id, t)) throw RemoteTaskError.QuestionClosed(id)
        return id
    }

    fun steer(id: String, text: String): SteerReceipt {
        val t = text.trim()
        if (t.isEmpty()) throw RemoteTaskError.General("text must not be empty")
        if (t.length > MAX_GOAL) throw RemoteTaskError.General("text is longer than $MAX_GOAL characters")
        val task = get(id)
        val messageId = tasks.steer(id, t)
            ?: throw RemoteTaskError.General(
                "Task $id cannot take instructions now (status: ${RemoteStatus.of(task.state)}).",
            )
        return SteerReceipt(id, messageId)
    }

    fun cancel(id: String): Cancellation {
        get(id)
        if (tasks.cancel(id)) return Cancellation(id, true, null)
        return Cancellation(id, false, RemoteStatus.of(get(id).state))
    }

    /** The newest tasks, [limit] clamped to 1..[MAX_LIST]. */
    fun list(limit: Int): List<RemoteTask> = tasks.list(limit.coerceIn(1, MAX_LIST))

    companion object {
        const val MAX_WAIT_S = 50
        const val MAX_LIST = 50
        const val MAX_GOAL = 4_000
        const val MAX_ANSWER = 2_000
        private const val PREFIX = "mcp-"

        /** A fresh conversation id for remote tasks: `mcp-<uuid>`. */
        fun newConversation(): String = PREFIX + UUID.randomUUID()

        /** Whether [id] is a conversation id made by [newConversation]. */
        fun isConversation(id: String): Boolean =
            id.startsWith(PREFIX) && runCatching { UUID.fromString(id.removePrefix(PREFIX)) }.isSuccess &&
                id.length == PREFIX.length + 36
    }
}
