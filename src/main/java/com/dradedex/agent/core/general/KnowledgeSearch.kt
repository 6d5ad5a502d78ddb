/*
 * Exposes a read-only tool that finds app or site knowledge by name, alias or topic words,
 * optionally narrowed to one kind. execute checks the query length and the kind, then passes both
 * to matches together with KNOWLEDGE_KINDS.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.knowledge.KNOWLEDGE_KINDS
import com.dradedex.agent.core.knowledge.KnowledgeIndex
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.str

/** 按名称、别名或主题查找 App/网站知识。 */
object KnowledgeSearch : AgentTool {
    override val verb = Verb.KnowledgeSearch
    override val label = "查找 App/网站知识"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    /**
     * Keeps only the KnowledgeIndex kinds that are also in KNOWLEDGE_KINDS, in KnowledgeIndex
     * order. The same list is offered as the enum in def and is used to check kind in execute.
     */
    private val KINDS = KnowledgeIndex.KINDS.filter { it in KNOWLEDGE_KINDS }
    override val def = ToolDef(
        "knowledge_search",
        Prompts.tool("knowledge_search"),
        mapOf(
            "query" to query("App or website name, alias or topic words, 1-200 characters."),
            "kind" to str("Only this kind: app (a phone app) or site (a website).",
                KINDS),
        ),
        listOf("query"),
    )

    override fun available(ctx: ToolContext) = ctx.config.skills != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // A query longer than 200 characters is rejected, which matches the limit stated in def.
        val query = a.str("query", max = 200)!!
        val kind = a.str("kind")
        // A missing kind is allowed and passed on as null. A kind that is present but outside
        // KINDS throws an ArgError listing the allowed values joined by ', '.
        if (kind != null && kind !in KINDS) {
            throw ArgError("kind", "must be " + KINDS.joinToString(", "))
        }
        return matches(ctx, query, kind, KNOWLEDGE_KINDS)
    }
}
