/*
 * Exposes a read-only tool that returns one stored app or site knowledge entry by name. execute
 * hands the arguments straight to the shared read helper, together with KNOWLEDGE_KINDS.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.knowledge.KNOWLEDGE_KINDS
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.prompt.Prompts

/** 读取一条 App/网站知识。 */
object KnowledgeRead : AgentTool {
    override val verb = Verb.KnowledgeRead
    override val label = "查看 App/网站知识"
    override val risk = Risk.Read
    /**
     * ParallelSafe matches Risk.Read, since the tool only reads knowledge.
     */
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        "knowledge_read",
        Prompts.tool("knowledge_read"),
        mapOf(
            "name" to str("Name from knowledge_search or from the knowledge given to you, optionally as app:<name> or site:<domain>."),
            "file_path" to FILE_PATH,
        ),
        listOf("name"),
    )

    /**
     * The tool reports itself available only when ctx.config.skills is non-null, the same gate
     * that knowledge_search uses.
     */
    override fun available(ctx: ToolContext) = ctx.config.skills != null

    override suspend fun execute(a: Args, ctx: ToolContext) = read(a, ctx, KNOWLEDGE_KINDS)
}
