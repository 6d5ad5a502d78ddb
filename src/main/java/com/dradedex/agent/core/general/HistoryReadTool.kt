package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * history_read: reads back what an earlier run of this conversation did (its goal, how it ended
 * and its steps), so "continue" after an interruption picks up where it stopped.
 */
object HistoryRead : AgentTool {
    override val verb = Verb.Other
    override val label = "翻看之前的任务"
    override val risk = Risk.Read
    override val def = ToolDef(
        name = HISTORY_READ,
        description = Prompts.tool(HISTORY_READ),
        properties = mapOf(
            "runId" to str("The id of the earlier run (from the earlier turns)."),
            "lastSteps" to int_("How many of its last steps to read (default 20).", 1, 100),
        ),
        required = listOf("runId"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val runId = args.str("runId", max = 200)!!
        val records = ctx.config.runRecords ?: return fail("history_unavailable", "No run history is kept here.", false)
        val summary = records.summary(runId) ?: return fail("run_not_found", "No run with id $runId.", false)
        val last = args.int_("lastSteps", 1, 100) ?: 20
        val lines = records.events(runId).mapNotNull { e ->
            when (e) {
                is RunEvent.ModelReply -> "step ${e.step}: ${e.tool ?: "reply"} ${e.text}".trim()
                is RunEvent.ToolResult -> "step ${e.step}: ${e.tool} -> ${e.resultJson.take(RESULT_CHARS)}"
                else -> null
            }
        }.takeLast(last * 2)
        return ToolExecution(okObj {
            put("runId", runId)
            put("goal", summary.goal)
            summary.outcome?.let { put("outcome", it) }
            put("steps", JsonArray(lines.map { JsonPrimitive(it) }))
        })
    }

    private const val RESULT_CHARS = 300
}
