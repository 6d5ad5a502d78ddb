package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.action.execution
import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.run.RunEventBus
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An MCP session that runs the offered local actions one call at a time, without an inner agent
 * model loop. Each call runs under the session lock through [ActionExecutor] (and
 * [OperationGuards]) and returns its result.
 *
 * While open it holds a running [com.dradedex.agent.core.run.RunStore] row and emits a normalized event
 * stream (session state + tool results) on [events]; closing the session marks the row Ended.
 */
class McpToolSession(
    val spec: com.dradedex.agent.core.run.RunSpec,
    private val tools: com.dradedex.agent.core.tool.ToolDispatcher,
    private val store: com.dradedex.agent.core.run.RunStore,
    approvals: com.dradedex.agent.core.action.ApprovalSettings,
    private val clock: () -> Long,
) {
    /** Names of the tools this session accepts, fixed when the session opens. */
    private val offered: Set<String> = tools.definitions().map { it.name }.toSet()

    val events: RunEventBus = RunEventBus()
    private val lock = kotlinx.coroutines.sync.Mutex()
    private var step = 0
    private var closed = false

    private val executor = ActionExecutor(
        tools,
        OperationGuards(),
        null,
        {},
        com.dradedex.agent.core.action.ActionRecorder(events, clock),
        tools.offScreenGuard(),
        approvals,
        spec.provenance,
    )

    /**
     * The row is saved on construction and stays Running until close() runs.
     */
    init {
        store.save(
            com.dradedex.agent.core.run.StoredRun(
                id = spec.id,
                threadId = spec.threadId,
                task = spec.goal,
                phase = com.dradedex.agent.core.run.RunPhase.Running,
                controlSurfaceActive = true,
            ),
        )
        events.event(
            com.dradedex.agent.core.record.RunEvent.State(clock(), "mcp_session_started", spec.id.value),
        )
    }

    /** Current tool definitions of the dispatcher. */
    fun tools(): List<com.dradedex.agent.core.model.ToolSpec> = tools.definitions()

    /**
     * Run one action. Returns its execution content JSON — the caller wraps it as the tool-call
     * result. Serialized per session; error after [close] or for an unknown tool.
     */
    suspend fun call(name: String, argumentsJson: String): JsonObject = lock.withLock {
        // This is checked under the lock, so a call queued behind close() returns session_closed
        // instead of running.
        if (closed) return error("session_closed")
        // Names are checked against the set fixed at open, so tools the dispatcher adds later are
        // refused even though tools() lists them.
        if (name !in offered) return error("unknown_tool")
        // Only accepted calls advance step, so call ids run mcp_1, mcp_2, … without gaps. Rejected
        // calls use none.
        step += 1
        val call = com.dradedex.agent.core.model.Part.ToolCall(
            id = "mcp_$step",
            name = name,
            argsJson = argumentsJson,
        )
        val outcome = executor.run(call, com.dradedex.agent.core.action.Origin.McpTool(step))
        val content = outcome.execution().content
        // The event is emitted after the action returns, and the lock keeps results on the stream
        // in call order.
        events.event(
            com.dradedex.agent.core.record.RunEvent.ToolResult(
                clock(),
                step,
                name,
                content.toString(),
                null,
                null,
                0L,
                callId = "mcp_$step",
            ),
        )
        return content
    }

    /** Close the session: mark the run row Ended. Idempotent. */
    suspend fun close() {
        lock.withLock {
            if (closed) return@withLock
            closed = true
            // A missing row is left alone, but the session still closes and emits the ended event.
            store.get(spec.id)?.let {
                store.save(
                    it.copy(
                        phase = com.dradedex.agent.core.run.RunPhase.Ended,
                        controlSurfaceActive = false,
                    ),
                )
            }
            events.event(
                com.dradedex.agent.core.record.RunEvent.State(clock(), "mcp_session_ended", spec.id.value),
            )
        }
    }

    /**
     * Error results share the shape {"ok": false, "error": code}.
     */
    private fun error(code: String): JsonObject = buildJsonObject {
        put("ok", false)
        put("error", code)
    }
}
