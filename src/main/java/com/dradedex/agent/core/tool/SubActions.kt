package com.dradedex.agent.core.tool

import com.dradedex.agent.core.model.Part

/** Runs one inner tool call. */
interface SubActions {
    /**
     * Reached through ToolContext.sub, which stays null until assigned.
     */
    suspend fun run(call: Part.ToolCall): ToolExecution
}
