/*
 * Lets a script run nested tool calls through the shared executor under the script's origin, with
 * no follow-up, appending every verdict to a list the caller owns.
 */
package com.dradedex.agent.core.action

import com.dradedex.agent.core.guard.GuardScope
import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.SubActions
import com.dradedex.agent.core.tool.ToolExecution

/**
 * Runs a script's sub-actions through the executor and collects their guard verdicts
 * into [subVerdicts].
 */
internal class RanSubActions(
    private val executor: ActionExecutor,
    private val script: Origin.Script,
    private val window: GuardScope,
    private val subVerdicts: MutableList<GuardVerdict>,
) : SubActions {
    override suspend fun run(call: Part.ToolCall): ToolExecution {
        val outcome = executor.run(call, script, FollowUp.NONE, window)
        // Before-verdicts exist on every branch, so refusals and cancellations are recorded too;
        // only Ran adds after-verdicts.
        subVerdicts.addAll(outcome.before)
        if (outcome is ActionOutcome.Ran) subVerdicts.addAll(outcome.after)
        return outcome.execution()
    }
}
