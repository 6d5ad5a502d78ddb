/*
 * Lets the agent record a subject–relation–object fact in the configured fact graph, offered only
 * when factGraphOn(ctx) holds. execute reads the three strings with length caps and calls
 * assertFact with source agent_tool. It then echoes the stored fact's id, fields, validFrom and
 * active flag. A MemoryRejected from the graph becomes a fail result carrying its code instead of
 * propagating.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.memory.MemoryRejected
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.put

/** Asserts a temporal fact in the fact graph. Available only when [factGraphOn]. */
object FactAssert : AgentTool {
    override val verb = Verb.FactAssert
    override val risk = Risk.Read
    override val def = ToolDef(
        name = "fact_assert",
        description = Prompts.tool("fact_assert"),
        properties = mapOf(
            "subject" to str("Subject entity (e.g. 'user', 'company'), 1-80 chars."),
            "relation" to str("Relation/predicate (e.g. 'home_address', 'dietary_restriction'), 1-80 chars."),
            "objectValue" to str("Object value, 1-200 chars."),
            "supersedeExisting" to bool("Whether to supersede conflicting active facts with the same subject and relation. Default true."),
        ),
        required = listOf("subject", "relation", "objectValue"),
    )

    /**
     * The !! on ctx.config.factGraph in execute assumes that any context passing this check has a
     * graph configured.
     */
    override fun available(ctx: ToolContext) = factGraphOn(ctx)

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val subject = args.str("subject", max = 80)!!
        val relation = args.str("relation", max = 80)!!
        val objectVal = args.str("objectValue", max = 200)!!
        // Defaults to true, so unless the caller passes false, assertFact is asked to supersede
        // conflicting active facts with the same subject and relation.
        val supersede = args.bool("supersedeExisting", default = true)
        val graph = ctx.config.factGraph!!
        return try {
            val fact = graph.assertFact(subject, relation, objectVal, supersedeExisting = supersede, source = "agent_tool")
            // The fields come from the returned fact rather than the arguments, so validFrom and
            // active show what the graph stored.
            ok { put("id", fact.id); put("subject", fact.subject); put("relation", fact.relation); put("objectValue", fact.objectValue); put("validFrom", fact.validFrom); put("active", fact.isActive) }
        } catch (e: MemoryRejected) {
            // Only MemoryRejected is caught. Its code serves as the failure code and also ends the
            // message, so a code X gives "Fact assertion rejected: X". Any other exception from
            // assertFact propagates.
            fail(e.code, "Fact assertion rejected: ${e.code}")
        }
    }
}
