/*
 * Exposes remote phone tasks as MCP tools: it publishes a fixed list of tool definitions with JSON
 * schemas, then routes each named call to RemoteTaskService and turns the returned RemoteTask into
 * a JSON object. Device tools, when a DeviceAccess is given, are appended to the same list and get
 * any name the seven task tools don't handle. Any RemoteTaskError raised on the way is rewritten
 * as a ToolError with a client-facing message, so callers only need to catch ToolError. The
 * getMcpTask, cancelMcpTask and getMcpTaskResult entry points serve the same service through
 * Mcp2026Codec types instead of plain tool results.
 */
package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.device.DeviceAccess
import com.dradedex.agent.core.remote.RemoteStatus
import com.dradedex.agent.core.remote.RemoteTask
import com.dradedex.agent.core.remote.RemoteTaskError
import com.dradedex.agent.core.remote.RemoteTaskService
import com.dradedex.agent.core.remote.RemoteTasks

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * MCP facade for remote tasks. This is a protocol adapter only: task state,
 * conversation continuity, user-answer brokering, polling and cancellation all
 * stay in [RemoteTaskService].
 */
class McpTaskTools(private val service: RemoteTaskService, device: DeviceAccess? = null) {
    /**
     * Builds its own RemoteTaskService over the given tasks, polling every pollMs milliseconds,
     * 250 by default.
     */
    constructor(tasks: RemoteTasks, pollMs: Long = 250, device: DeviceAccess? = null) :
        this(RemoteTaskService(tasks, pollMs), device)

    companion object {
        const val RUN = "hana_run_task"
        const val STATUS = "hana_task_status"
        const val WAIT = "hana_wait_task"
        const val ANSWER = "hana_answer"
        const val STEER = "hana_steer_task"
        const val CANCEL = "hana_cancel_task"
        const val LIST = "hana_list_tasks"

        // Wait bounds in seconds: WAIT falls back to the default when timeout_s is absent, and
        // getMcpTaskResult clamps its wait to MAX_WAIT_S.
        const val DEFAULT_WAIT_S = 30
        const val MAX_WAIT_S = 50
        const val DEFAULT_LIST = 10
        const val MAX_LIST = 50
        // Also used as the maxLength of the STEER text property in its schema.
        const val MAX_GOAL = 4_000
        const val MAX_ANSWER = 2_000

        fun newConversation(): String = RemoteTaskService.newConversation()
        fun isConversation(id: String): Boolean = RemoteTaskService.isConversation(id)

        // Attached as the note of any task whose status is waiting_on_phone.
        private const val ON_PHONE_NOTE =
            "This step needs the user on the phone and cannot be answered over MCP. " +
                "Hana has shown its usual notification there; keep waiting with $WAIT or cancel the task."

        /** JSON schema of an object with the given properties; no extra properties allowed. */
        private fun schema(required: List<String>, props: JsonObjectBuilder.() -> Unit): JsonObject =
            buildJsonObject {
                // Every tool's input is one object whose allowed keys are exactly the properties
                // the builder adds.
                put("type", "object")
                putJsonObject("properties", props)
                // For LIST the required list is empty, so this writes an empty array.
                putJsonArray("required") {
                    for (r in required) add(r)
                }
                put("additionalProperties", false)
            }

        // The returned element is whatever putJsonObject hands back; every caller ignores it and
        // uses this only for its side effect on the builder.
        private fun JsonObjectBuilder.taskIdProp(): JsonElement? =
            putJsonObject("task_id") {
                put("type", "string")
                put("description", "The task_id returned by $RUN.")
            }
    }

    /**
     * The one exception type that leaves this class from tool calls, argument parsing and the
     * Mcp2026Codec entry points.
     */
    class ToolError(message: String) : Exception(message)

    data class Tool(
        val name: String,
        val description: String,
        val schema: JsonObject,
        val readOnly: Boolean,
    )

    /**
     * Null without a device, in which case the tool list holds only the seven task tools.
     */
    private val deviceTools = device?.let { McpDeviceTools(it) }

    /**
     * Task tools come first and device tools after, so definitions() lists them in that order and
     * call() checks the task names before looking at device tools.
     */
    val tools: List<Tool> = listOf(
        Tool(
            RUN,
            "Hand Hana a task to do on the Android phone. Hana runs its own agent on the phone " +
                "(apps, web, files) and records the task in a conversation the user can see in the " +
                "app. Returns a task_id right away; follow it with $WAIT. Payments and confirmations " +
                "are never approved over MCP.",
            schema(listOf("goal")) {
                putJsonObject("goal") {
                    put("type", "string")
                    put("description", "What to get done, in plain words, as you would tell a person.")
                }
                putJsonObject("conversation") {
                    put("type", "string")
                    put(
                        "description",
                        "Optional: continue a conversation returned by an earlier task so Hana keeps its context.",
                    )
                }
            },
            false,
        ),
        Tool(
            STATUS,
            "Current state of a task: status, latest progress note, the question it is waiting on, " +
                "or the final answer.",
            schema(listOf("task_id")) { taskIdProp() },
            true,
        ),
        Tool(
            WAIT,
            "Wait until the task's status changes or it finishes, up to timeout_s seconds (default " +
                "$DEFAULT_WAIT_S, at most $MAX_WAIT_S), then return its state. Call again to keep waiting.",
            schema(listOf("task_id")) {
                taskIdProp()
                putJsonObject("timeout_s") {
                    put("type", "integer")
                    put("minimum", 1)
                    put("maximum", MAX_WAIT_S)
                    put("description", "Longest wait in seconds.")
                }
            },
            true,
        ),
        Tool(
            ANSWER,
            "Answer the question Hana asked in this task (status waiting_for_answer). Cannot " +
                "approve payments, confirmations or steps handed to the user; those stay on the phone.",
            schema(listOf("task_id", "text")) {
                taskIdProp()
                putJsonObject("text") {
                    put("type", "string")
                    put("description", "The answer.")
                }
            },
            false,
        ),
        Tool(
            STEER,
            "Add instructions to a running remote task, keeping its task_id and context. Accepted " +
                "means queued, not executed; check steers in $STATUS for the message_id. Does not answer " +
                "questions, approve payments, resume paused tasks, or start a new task.",
            schema(listOf("task_id", "text")) {
                taskIdProp()
                putJsonObject("text") {
                    put("type", "string")
                    put("minLength", 1)
                    put("maxLength", MAX_GOAL)
                }
            },
            false,
        ),
        Tool(
            CANCEL,
            "Stop a remote task.",
            schema(listOf("task_id")) { taskIdProp() },
            false,
        ),
        Tool(
            LIST,
            "Recent remote tasks, newest first.",
            schema(emptyList()) {
                putJsonObject("limit") {
                    put("type", "integer")
                    put("minimum", 1)
                    put("maximum", MAX_LIST)
                    put("description", "How many (default $DEFAULT_LIST).")
                }
            },
            true,
        ),
    ) + (deviceTools?.tools ?: emptyList())

    fun definitions(): JsonArray =
        buildJsonArray {
            for (t in tools) add(buildJsonObject {
                put("name", t.name)
                put("description", t.description)
                put("inputSchema", t.schema)
                // Annotations come from the Tool fields and names: STATUS, WAIT and LIST are
                // read-only and get no destructiveHint; of the others, ANSWER alone is marked
                // non-destructive; only RUN and STEER get openWorldHint true.
                putJsonObject("annotations") {
                    put("readOnlyHint", t.readOnly)
                    // A device tool that is not read-only is marked destructive, since its name is
                    // not ANSWER.
                    if (!t.readOnly) put("destructiveHint", t.name != ANSWER)
                    put("openWorldHint", t.name == RUN || t.name == STEER)
                }
            })
        }

    /**
     * Matches device tool names too, because they are part of tools.
     */
    fun has(name: String): Boolean = tools.any { it.name == name }

    internal fun getMcpTask(taskId: String): McpTaskInfo =
        try {
            // Reads the task once with no waiting and encodes its current state.
            Mcp2026Codec.toTaskInfo(service.get(taskId))
        } catch (error: RemoteTaskError) {
            throw ToolError(mapRemoteError(error))
        }

    internal fun cancelMcpTask(taskId: String): McpTaskInfo =
        try {
            // Cancels first and then reads the task, so the encoded info shows the state after
            // cancellation.
            val cancellation = service.cancel(taskId)
            val task = service.get(taskId)
            // An accepted cancellation is reported as "cancelled"; otherwise the status the
            // service returned is passed on as it is.
            Mcp2026Codec.toTaskInfo(task, if (cancellation.accepted) {
                "cancelled"
            } else {
                cancellation.status
            })
        } catch (error: RemoteTaskError) {
            throw ToolError(mapRemoteError(error))
        }

    internal suspend fun getMcpTaskResult(taskId: String, waitMs: Long = 0): JsonObject =
        try {
            var task = service.get(taskId)
            var status = RemoteStatus.of(task.state)
            // Waits only when the task is not yet finished and the caller asked for a wait; with
            // waitMs of 0 an unfinished task fails straight away.
            if (!RemoteStatus.finished(status) && waitMs > 0) {
                // Milliseconds are rounded up to whole seconds and clamped: 1500 ms gives 2 s, 1
                // ms gives 1 s, 120000 ms gives 120 and is cut to 50.
                val secs = ((waitMs + 999) / 1000).toInt().coerceIn(1, MAX_WAIT_S)
                // A single wait call, so the task can still be unfinished afterwards and then
                // reaches the error below.
                task = service.wait(taskId, secs).task
                status = RemoteStatus.of(task.state)
            }
            if (!RemoteStatus.finished(status)) {
                // The message shows the protocol's wire form of the status rather than the
                // RemoteStatus string.
                throw ToolError("Task $taskId is not completed yet (status: ${McpTaskStatus.fromRemoteStatus(status).wire})")
            }
            // The text is chosen from the status: failed uses the reason field or "Task failed",
            // done uses the answer field or the whole detail as JSON, and any other finished
            // status falls back to the detail JSON.
            val detail = describe(task)
            Mcp2026Codec.encodeTaskCallResult(
                McpTaskCallResult(
                    text = when (status) {
                        "failed" -> (detail["reason"] as? JsonPrimitive)?.contentOrNull ?: "Task failed"
                        "cancelled" -> "Task cancelled"
                        "done" -> (detail["answer"] as? JsonPrimitive)?.contentOrNull ?: detail.toString()
                        else -> detail.toString()
                    },
                    structuredContent = detail,
                    isError = status != "done",
                    relatedTaskId = task.id,
                )
            )
        } catch (error: RemoteTaskError) {
            throw ToolError(mapRemoteError(error))
        }

    /**
     * Turns each RemoteTaskError case into the message the MCP client sees; General keeps its own
     * message, or an empty string when it has none.
     */
    private fun mapRemoteError(error: RemoteTaskError): String = when (error) {
        is RemoteTaskError.NoSuchTask -> "No MCP task with id ${error.id}"
        is RemoteTaskError.BadConversation ->
            "conversation must be one returned by an earlier MCP task (looks like mcp-<uuid>)"
        is RemoteTaskError.NeedsPhone ->
            "This step needs the user on the phone and cannot be answered over MCP. Hana has " +
                "shown its usual notification there; keep waiting with $WAIT or cancel the task."
        is RemoteTaskError.QuestionClosed -> "The question is no longer open; check $STATUS."
        is RemoteTaskError.General -> error.message.orEmpty()
    }

    /**
     * A RemoteTaskError from any branch, including a device tool call, is rewritten by the catch
     * below; a missing goal or text is sent to the service as an empty string.
     */
    suspend fun call(name: String, args: JsonObject): JsonObject = try {
        when (name) {
            RUN -> describe(service.start(string(args, "goal") ?: "", optString(args, "conversation")))
            STATUS -> describe(service.get(taskId(args)))
            WAIT -> {
                // timeout_s is handed to service.wait as given; here only the schema states the 1
                // to 50 range.
                val waited = service.wait(taskId(args), optInt(args, "timeout_s") ?: DEFAULT_WAIT_S)
                buildJsonObject {
                    // Copies every field of the task description, then adds whether the status
                    // changed during the wait.
                    describe(waited.task).forEach { (k, v) -> put(k, v) }
                    put("changed", waited.changed)
                }
            }
            ANSWER -> buildJsonObject {
                // service.answer returns the task id, which is echoed back alongside the accepted
                // flag.
                put("task_id", service.answer(taskId(args), string(args, "text") ?: ""))
                put("accepted", true)
            }
            STEER -> {
                val receipt = service.steer(taskId(args), string(args, "text") ?: "")
                buildJsonObject {
                    put("task_id", receipt.taskId)
                    put("message_id", receipt.messageId)
                    put("accepted", true)
                }
            }
            CANCEL -> {
                val cancellation = service.cancel(taskId(args))
                buildJsonObject {
                    put("task_id", cancellation.taskId)
                    put("cancelled", cancellation.accepted)
                    // The status key is written only when the cancellation reports one.
                    cancellation.status?.let { put("status", it) }
                }
            }
            LIST -> buildJsonObject {
                putJsonArray("tasks") {
                    // The limit is passed to service.list unclamped, defaulting to 10; each entry
                    // carries a summary rather than the full description.
                    for (t in service.list(optInt(args, "limit") ?: DEFAULT_LIST)) {
                        add(buildJsonObject {
                            put("task_id", t.id)
                            put("status", RemoteStatus.of(t.state))
                            put("goal", t.goal)
                            put("conversation", t.conversation)
                            put("started_at_ms", t.createdAtMs)
                        })
                    }
                }
            }
            else -> {
                // Copied to a local so the null check smart-casts for the calls below.
                val dt = deviceTools
                // A name that is neither a task tool nor a device tool ends as an "Unknown tool"
                // ToolError.
                if (dt != null && dt.tools.any { it.name == name }) {
                    dt.call(name, args)
                } else {
                    throw ToolError("Unknown tool: $name")
                }
            }
        }
    } catch (error: RemoteTaskError) {
        throw ToolError(mapRemoteError(error))
    }

    /**
     * A missing or JSON-null task_id becomes an empty string, which is passed to the service.
     */
    private fun taskId(args: JsonObject): String = string(args, "task_id").orEmpty()

    private fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        // Starts from the RemoteStatus fields and adds a note only for the two waiting states,
        // telling the client whether MCP can reply.
        RemoteStatus.describe(task).forEach { (k, v) -> put(k, v) }
        when (RemoteStatus.of(task.state)) {
            "waiting_on_phone" -> put("note", ON_PHONE_NOTE)
            "waiting_for_answer" ->
                put("note", "Hana is asking a question. Reply with $ANSWER; the user can also answer on the phone.")
        }
    }

    /** A string argument, or null when absent or JSON null. */
    private fun string(args: JsonObject, key: String): String? {
        // An absent key and an explicit JSON null are treated alike and give null.
        val v = args[key]?.takeUnless { it is JsonNull } ?: return null
        // Arrays, objects, numbers and booleans are rejected; {"goal": 5} fails with "goal must be
        // a string".
        val p = v as? JsonPrimitive ?: throw ToolError("$key must be a string")
        if (!p.isString) throw ToolError("$key must be a string")
        return p.content
    }

    /**
     * Same rules as string(); it names optional arguments at the call sites.
     */
    private fun optString(args: JsonObject, key: String): String? = string(args, key)

    /** An integer argument; whole-number doubles within ±1e9 are accepted too. */
    private fun optInt(args: JsonObject, key: String): Int? {
        // Absent or JSON null gives null, so the caller's default applies.
        val v = args[key]?.takeUnless { it is JsonNull } ?: return null
        val p = v as? JsonPrimitive ?: throw ToolError("$key must be an integer")
        // A quoted number such as "30" is rejected even though its text would parse.
        if (p.isString) throw ToolError("$key must be an integer")
        // 30 parses directly; 30.0 fails intOrNull but passes as a whole double and gives 30; 2.5
        // fails the whole-number check, 1e10 fails the range check, and true has no numeric
        // content, so all three throw.
        return p.intOrNull ?: p.contentOrNull
            ?.toDoubleOrNull()
            ?.takeIf { it % 1.0 == 0.0 && it in -1e9..1e9 }
            ?.toInt()
            ?: throw ToolError("$key must be an integer")
    }
}
