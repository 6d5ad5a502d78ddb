package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Outcome
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.tool.strArray
import kotlinx.serialization.json.put

/** ask_user: asks the person a question the task can't go on without; the run waits for the answer. */
object AskUser : AgentTool {
    override val verb = Verb.AskUser
    override val label = "问你一个问题"
    override val risk = Risk.Read
    override val def = ToolDef(
        name = "ask_user",
        description = Prompts.tool("ask_user"),
        properties = mapOf(
            "question" to str("The question, in the user's language, with what you need and why."),
            "options" to strArray("Short answers the user can pick from, if the answer is one of a few.", 6),
        ),
        required = listOf("question"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val question = args.str("question", max = 2000)!!
        val options = args.strList("options", min = 1, max = 6, itemMax = 100)
        return ToolExecution(
            okObj { put("asked", true) },
            outcome = Outcome.Input(question, options),
        )
    }
}
