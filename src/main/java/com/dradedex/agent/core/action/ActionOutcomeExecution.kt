/*
 * Turns any action outcome into a tool execution, reusing a run's own execution or wrapping a
 * refusal's payload.
 */
package com.dradedex.agent.core.action

import com.dradedex.agent.core.tool.ToolExecution
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The tool execution an outcome reports, whatever the branch.
 */
fun ActionOutcome.execution(): ToolExecution =
    when (this) {
        is ActionOutcome.Ran -> exec
        is ActionOutcome.Refused -> ToolExecution(content)
        is ActionOutcome.Cancelled ->
            ToolExecution(
                buildJsonObject {
                    // A cancellation carries no payload, so one is built saying it failed and did
                    // not run.
                    put("ok", false)
                    put("error", "cancelled")
                    put("executed", false)
                },
            )
    }
