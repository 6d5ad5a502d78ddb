/*
 * Provides a read-only, parallel-safe memory lookup tool that is offered only when memoryOn holds.
 * execute takes a query of at most 100 characters, asks the configured memory store for up to 8
 * matches and returns each match's id, kind and content under "memories". observations reads that
 * same result back and, when it succeeded with at least one match, folds all contents into one
 * observation with source "memory".
 */
package com.dradedex.agent.core.general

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
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object MemorySearch : AgentTool {
    override val verb: Verb = Verb.MemorySearch
    override val risk: Risk = Risk.Read
    override val concurrency: Concurrency = Concurrency.ParallelSafe
    override fun available(ctx: ToolContext): Boolean = memoryOn(ctx)

    override val def: ToolDef = ToolDef(
        name = "memory_search",
        description = Prompts.tool("memory_search"),
        properties = mapOf("query" to str("Words to look for, 1-100 characters.")),
        required = listOf("query"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // The query is listed as required in def; the !! throws if str still yields null.
        val query = args.str("query", max = 100)!!
        // memory is non-null whenever available returned true, because memoryOn checks it; 8 caps
        // how many matches come back.
        val results = ctx.config.memory!!.search(query, 8)
        return ok {
            put(
                "memories",
                JsonArray(
                    results.map { (item, _) ->
                        buildJsonObject {
                            // Each result is a pair; only the item is serialized, and the second
                            // component is dropped.
                            put("id", item.id)
                            put("kind", item.kind.name)
                            put("content", item.content)
                        }
                    },
                ),
            )
        }
    }

    /** Only a successful, non-empty recall yields an observation. */
    override fun observations(input: JsonObject, execution: ToolExecution, log: EvidenceLog): List<Observation> {
        // Only the JSON boolean true counts as success; a missing key or any other value is
        // treated as failure.
        val ok = execution.content["ok"] == JsonPrimitive(true)
        val memories = execution.content["memories"] as? JsonArray
        // A failed call, a missing array or zero matches all give an empty list, so no observation
        // is recorded.
        if (!ok || memories == null || memories.isEmpty()) return emptyList()

        val query = input.argStr("query")
        // The text is a fixed heading naming the query, then one line per match. Non-object
        // entries or entries without string content give an empty line instead of being skipped,
        // so three matches give three lines.
        return listOf(
            Observation(
                kind = ObsKind.UserSaid,
                text = memories.joinToString("\n", prefix = "记忆检索「$query」:\n") {
                    ((it as? JsonObject)?.get("content") as? JsonPrimitive)?.contentOrNull ?: ""
                },
                source = "memory",
            ),
        )
    }
}
