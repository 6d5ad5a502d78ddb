/*
 * Exposes a read-only, parallel-safe agent tool that searches the temporal fact graph and reports
 * matches both as JSON and as a text observation. execute picks one of three graph lookups from
 * the arguments, caps the count at the limit and serialises each fact into a "facts" array.
 * observations later reads that array back out of the execution result and turns it into one
 * observation with a subject-relation-object line per fact. The tool is offered only while
 * factGraphOn(ctx) returns true.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.memory.TemporalFact
import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.int
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Queries the temporal fact graph: facts related to a query, facts about an entity,
 * or active facts for an entity and relation, optionally including invalidated ones.
 */
object FactQuery : AgentTool {
    override val def = ToolDef(
        "fact_query",
        Prompts.tool("fact_query"),
        mapOf(
            "query" to str("Natural-language query or entity keyword to search related facts, 1-200 chars."),
            "entity" to str("Optional exact/partial entity name to look up facts for."),
            "relation" to str("Optional relation/predicate filter."),
            "includeInvalid" to bool("Include superseded/invalidated historical facts. Default false."),
            "limit" to int(desc = "Max facts to return (1-30). Default 12.", min = 1, max = 30),
        ),
    )

    override val verb = Verb.FactQuery
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override fun available(ctx: ToolContext): Boolean = factGraphOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The non-null assertion relies on available() having gated the tool; with no fact graph
        // configured this line throws.
        val factGraph = ctx.config.factGraph!!
        val query = a.str("query", max = 200)
        val entity = a.str("entity", max = 80)
        val relation = a.str("relation", max = 80)
        val includeInvalid = a.bool("includeInvalid", false)
        // An absent limit falls back to 12.
        val limit = a.int("limit", 1, 30) ?: 12

        // Branches are tried in order, so a non-blank query wins over entity and relation. For
        // example, query blank, entity "Alice" and relation "works_at" skips both earlier branches
        // and lands in the else branch.
        val results: List<TemporalFact> = when {
            !query.isNullOrBlank() -> {
                // The limit is passed into the graph call here, so unlike the other branches no
                // take() follows.
                val related = factGraph.relatedFacts(query, hops = 2, limit = limit, includeInvalid = includeInvalid)
                related
            }
            // Reached only when query is blank, entity is set and relation is blank;
            // includeInvalid is honoured here as well.
            !entity.isNullOrBlank() && relation.isNullOrBlank() -> {
                val byEntity = factGraph.queryByEntity(entity, includeInvalid)
                byEntity.take(limit)
            }
            else -> {
                // Reached when a relation is given or both query and entity are blank, so entity
                // may be null. includeInvalid is not passed, so it has no effect in this branch.
                val active = factGraph.queryActive(entity, relation)
                active.take(limit)
            }
        }

        return ok {
            putJsonArray("facts") {
                for (f in results) add(buildJsonObject {
                    put("id", f.id)
                    put("subject", f.subject)
                    put("relation", f.relation)
                    put("objectValue", f.objectValue)
                    put("validFrom", f.validFrom)
                    // invalidAt is left out of the object entirely when the fact has none, rather
                    // than written as null.
                    f.invalidAt?.let { put("invalidAt", it) }
                    put("active", f.isActive)
                })
            }
        }
    }

    override fun observations(args: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // Failed executions and empty fact lists produce no observation at all.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val arr = (r.content["facts"] as? JsonArray)?.takeIf { it.isNotEmpty() } ?: return emptyList()
        // The header names the query, falling back to the entity and then to "all" when neither
        // argument was given.
        val query = argStr(args, "query") ?: argStr(args, "entity") ?: "all"
        val text = arr.joinToString("\n", prefix = "实体图谱查询「$query」:\n") { el ->
            val o = el as? JsonObject ?: return@joinToString ""
            val s = (o["subject"] as? JsonPrimitive)?.contentOrNull ?: ""
            val rel = (o["relation"] as? JsonPrimitive)?.contentOrNull ?: ""
            val obj = (o["objectValue"] as? JsonPrimitive)?.contentOrNull ?: ""
            "$s -[$rel]-> $obj"
        }
        // Every result is reported as a single UserSaid observation tagged with the "fact_graph"
        // source.
        return listOf(Observation(ObsKind.UserSaid, text, "fact_graph"))
    }
}
