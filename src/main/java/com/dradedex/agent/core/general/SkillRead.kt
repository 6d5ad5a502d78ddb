/*
 * Lets the agent read a skill's main text or one of its files by name. The tool is offered only
 * when skills are configured. Execution is handed to the shared read routine, limited to the skill
 * kinds.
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
import com.dradedex.agent.core.tool.str

/** Return a skill body or one of its files by name */
object SkillRead : AgentTool {
    override val verb = Verb.SkillRead
    override val label = "查看技能"
    override val risk = Risk.Read
    /**
     * Marked as safe to run alongside other tool calls.
     */
    override val concurrency = Concurrency.ParallelSafe

    /**
     * The file_path argument uses the shared FILE_PATH property, and only "name" is required.
     */
    override val def =
        ToolDef(
            name = "skill_read",
            description = Prompts.tool("skill_read"),
            props =
                mapOf(
                    "name" to str("Skill name from skill_search or from a skill list given to you, optionally as skill:<name> or personal:<name>."),
                    "file_path" to FILE_PATH,
                ),
            required = listOf("name"),
        )

    /**
     * The tool is hidden whenever the configuration has no skills.
     */
    override fun available(ctx: ToolContext) = ctx.config.skills != null

    /**
     * All lookup and file selection happen in read, which is scoped to SKILL_KINDS.
     */
    override suspend fun execute(
        a: Args,
        ctx: ToolContext,
    ): ToolExecution = read(a, ctx, SKILL_KINDS)
}
