/*
 * Gives the agent a way to report that it stopped short of its task. execute checks the message,
 * failure subtype and recoverable flag, then returns two things: a JSON result for the model, and
 * an Outcome.Failure carrying the same values. The object keeps no state, so each call is
 * independent.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.FAILURE_SUBTYPES
import com.dradedex.agent.core.tool.Outcome
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** end_not_done: declares that the task could not be completed, with the blocker and the
 * screen's current state. The result is marked counts_as_failure=false. */
object EndNotDone : AgentTool {
    override val verb = Verb.EndNotDone
    override val label = "说明没办成的原因"
    override val risk = Risk.Read
    override val def = ToolDef(
        name = "end_not_done",
        description = Prompts.tool("end_not_done"),
        properties = mapOf(
            "message" to str("The concrete blocker, what was and was not completed, and the screen's current state."),
            "subtype" to str("Failure kind (default interaction_failed).", FAILURE_SUBTYPES),
            "recoverable" to bool("Whether a retry could still succeed (default false)."),
        ),
        required = listOf("message"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // message is in the required list, and the !! turns a null from str into an exception
        // rather than an empty report; str is also given a cap of 8000.
        val message = args.str("message", max = 8000)!!
        val subtype = args.str("subtype") ?: "interaction_failed"
        // The check runs after the default is applied, so an omitted subtype is checked as
        // interaction_failed. Any value outside FAILURE_SUBTYPES raises ArgError listing the
        // allowed values joined by '|', and no result is returned.
        if (subtype !in FAILURE_SUBTYPES) throw ArgError("subtype", "must be one of ${FAILURE_SUBTYPES.joinToString("|")}")
        val recoverable = args.bool("recoverable", default = false)
        return ToolExecution(
            result = buildJsonObject {
                // ok is false because the task was not done, while reported and
                // counts_as_failure=false mark this as a deliberate report. The subtype and
                // recoverable values written here are the same ones passed to Outcome.Failure.
                put("ok", false)
                put("reported", true)
                put("subtype", subtype)
                put("recoverable", recoverable)
                put("counts_as_failure", false)
            },
            outcome = Outcome.Failure(message = message, subtype = subtype, recoverable = recoverable),
        )
    }
}
