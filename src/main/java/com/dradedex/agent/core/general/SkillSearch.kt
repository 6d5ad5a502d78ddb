/*
 * Looks up skills from a free-text description of a kind of task. execute reads the query, capped
 * at 200 characters, and passes it to matches together with null and SKILL_KINDS. The value
 * matches returns is the whole result of the tool.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.knowledge.SKILL_KINDS
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb

// skill_search：按任务类型的描述词查找技能。
object SkillSearch : AgentTool {
    override val verb = Verb.SkillSearch
    override val label = "查找技能"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "skill_search",
        description = Prompts.tool("skill_search"),
        parameters = mapOf("query" to query("Words for the kind of task, 1-200 characters.")),
        required = listOf("query"),
    )

    /**
     * The tool is offered only when a skill catalogue is configured.
     */
    override fun available(ctx: ToolContext) = ctx.config.skills != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // query is the only required parameter, so it is expected to be present here.
        val query = a.str("query", max = 200)!!
        return matches(ctx, query, null, SKILL_KINDS)
    }
}
