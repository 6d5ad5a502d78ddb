package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.run.waitOrSteer
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import kotlinx.coroutines.delay
import kotlinx.serialization.json.put

/**
 * wait: lets time pass (a page loading, a code arriving) for up to [MAX_SECONDS]. A message from
 * the user ends the wait early.
 */
object Wait : AgentTool {
    const val MAX_SECONDS = 60

    override val verb = Verb.Wait
    override val label = "等一会儿"
    override val risk = Risk.Read
    override val def = ToolDef(
        name = "wait",
        description = Prompts.tool("wait"),
        properties = mapOf(
            "seconds" to int_("How long to wait, in seconds.", 1, MAX_SECONDS),
            "reason" to str("What you are waiting for."),
        ),
        required = listOf("seconds"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val seconds = args.int_("seconds", 1, MAX_SECONDS)!!
        val started = System.currentTimeMillis()
        val done = waitOrSteer { delay(seconds * 1000L); true }
        val waited = System.currentTimeMillis() - started
        return ToolExecution(okObj {
            put("waitedMs", waited)
            if (done == null) put("interrupted", "the user sent a message")
        })
    }
}
