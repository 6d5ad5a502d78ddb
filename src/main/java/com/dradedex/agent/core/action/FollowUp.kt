/*
 * Hooks around a tool execution whose defaults ignore a refusal, return the execution unchanged
 * from resolve, and present its own content while ignoring verdicts.
 */
package com.dradedex.agent.core.action

import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

interface FollowUp {
    fun refused(content: JsonObject) {}
    suspend fun resolve(exec: ToolExecution): ToolExecution? = exec
    suspend fun present(exec: ToolExecution, verdicts: List<GuardVerdict>) =
        Presented(exec, exec.content)

    companion object {
        // Shared instance that keeps every default hook.
        val NONE = object : FollowUp {}
    }
}
