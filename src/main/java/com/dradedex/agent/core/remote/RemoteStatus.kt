package com.dradedex.agent.core.remote

import com.dradedex.agent.core.agent.TaskState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The wire words remote callers see for a task's state, and the task as they see it. */
object RemoteStatus {
    /**
     * The status word of [state]: queued, starting, running, paused, waiting_for_answer,
     * waiting_on_phone, done, failed or cancelled. Null (no run seen yet) reads as starting.
     */
    fun of(state: TaskState?): String = when (state) {
        null -> "starting"
        TaskState.Idle -> "queued"
        is TaskState.Running -> "running"
        // A queued launch is queued; a hold that needs the user waits on the phone; any other
        // hold is a pause.
        is TaskState.Held -> when {
            state.reason.queued -> "queued"
            state.reason.needsYou -> "waiting_on_phone"
            else -> "paused"
        }
        is TaskState.WaitingInput -> "waiting_for_answer"
        is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> "waiting_on_phone"
        is TaskState.Succeeded -> "done"
        is TaskState.Failed -> "failed"
        TaskState.Cancelled -> "cancelled"
    }

    /** Whether [status] (a word of [of]) is an end state. */
    fun finished(status: String): Boolean = status == "done" || status == "failed" || status == "cancelled"

    /**
     * The task as a remote caller sees it: id, status, goal, conversation, and the one detail its
     * state carries (progress, question, answer or reason), plus its steers.
     */
    fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        put("task_id", task.id)
        put("status", of(task.state))
        put("goal", task.goal)
        put("conversation", task.conversation)
        when (val s = task.state) {
            is TaskState.Running ->
                listOfNotNull(s.narration, s.reason).firstOrNull { it.isNotBlank() }?.let { put("progress", it) }
            is TaskState.Held -> s.reason.why.takeIf { it.isNotBlank() }?.let { put("progress", it) }
            is TaskState.WaitingInput -> put("question", s.prompt)
            is TaskState.WaitingTakeover -> s.message.takeIf { it.isNotBlank() }?.let { put("progress", it) }
            is TaskState.Succeeded -> put("answer", s.answer)
            is TaskState.Failed -> put("reason", s.reason)
            else -> Unit
        }
        if (task.steers.isNotEmpty()) {
            putJsonArray("steers") {
                for (st in task.steers) add(buildJsonObject { put("message_id", st.id); put("state", st.state) })
            }
        }
    }
}
