package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.action.ApprovalSettings
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.MemoryRunStore
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunOrigin
import com.dradedex.agent.core.run.RunProvenance
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.run.RunStore
import com.dradedex.agent.core.tool.ToolDispatcher
import java.util.UUID

/**
 * Hana as an MCP server: either a whole task or one tool at a time.
 *
 * Every run started here is MCP-origin.
 */
class McpServer(
    /** Builds the dispatcher for a run. */
    private val assemble: (RunSpec) -> ToolDispatcher,
    /** Where submitted tasks go. */
    private val tasks: McpTaskHost,
    private val store: RunStore = MemoryRunStore(),
    private val approvals: ApprovalSettings = ApprovalSettings.ASK,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Open a session for individual tool calls. [attendance] defaults to
     * [Attendance.Unattended].
     */
    fun openToolSession(
        threadId: String,
        attendance: Attendance = Attendance.Unattended,
    ): McpToolSession {
        // Each session gets a fresh random run id, so two sessions on the same thread never share
        // one.
        val spec = RunSpec(
            id = RunId(UUID.randomUUID().toString()),
            name = "MCP tool session",
            threadId = threadId,
            provenance = RunProvenance(RunOrigin.Mcp, attendance),
        )
        // The dispatcher is built from this same spec, so its tools see the id and provenance the
        // session uses. Store, approvals and clock are shared by every session.
        return McpToolSession(
            spec,
            assemble(spec),
            store,
            approvals,
            clock,
        )
    }

    /**
     * Start a task through the task host and return its link.
     */
    fun submitTask(
        goal: String,
        threadId: String,
        attendance: Attendance = Attendance.Unattended,
    ): McpTaskLink {
        // The goal doubles as the run name. Submitting the same goal twice creates two runs with
        // different ids.
        val spec = RunSpec(
            id = RunId(UUID.randomUUID().toString()),
            name = goal,
            threadId = threadId,
            provenance = RunProvenance(RunOrigin.Mcp, attendance),
        )
        // The host decides how and when the task runs. This method only builds the spec.
        return tasks.submit(spec)
    }
}
