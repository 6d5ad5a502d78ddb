/*
 * Exposes a read-only agent tool that looks up past task records by query text, optionally
 * narrowed by app, and returns at most limit of them. execute reads the arguments, asks the
 * configured task memory store for matches and writes each one as a compact JSON object.
 * observations later reads that same JSON back and turns it into one fact line per task. The key
 * names written in execute must stay in step with the keys read in observations.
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
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * task_memory_search — searches historical task memory for past experiences.
 * Returns the matching tasks; the observation summarizes each one (goal, conclusion, id).
 */
object TaskMemorySearch : AgentTool {
    override val verb = Verb.TaskMemorySearch
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "task_memory_search",
        description = Prompts.tool("task_memory_search"),
        parameters = mapOf(
            "query" to str("Intent keywords, operation terms or goal keywords to search for, 1-200 chars."),
            "app" to str("Optional target app package or app keyword (e.g. com.taobao.taobao or taobao)."),
            "limit" to int_("Optional max number of records to return, between 1 and 20. Default is 5.", 1, 20),
        ),
        required = listOf("query"),
    )

    /**
     * Availability is decided by taskMemoryOn, while execute reaches ctx.config.taskMemoryStore
     * through !! and throws if the store is null.
     */
    override fun available(ctx: ToolContext) = taskMemoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // query is declared required, so the !! expects the value to be present and throws if it
        // is missing; the 200-char cap is passed to the reader.
        val query = a.str("query", max = 200)!!
        val app = a.str("app", max = 100)
        // A missing limit falls back to 5, the default named in the parameter description; the
        // 1..20 bounds are passed to the reader.
        val limit = a.int_("limit", 1, 20) ?: 5

        val memoryStore = ctx.config.taskMemoryStore!!
        // Matching and ranking are left to the store, and results are emitted in the order it
        // returns them.
        val results = memoryStore.search(query, app, limit)

        return ok {
            putJsonArray("tasks") {
                results.forEach { t ->
                    add(buildJsonObject {
                        put("id", t.id)
                        put("goal", t.goal)
                        put("conclusion", t.conclusion)
                        put("timestamp", t.timestamp)
                        put("success", t.success)
                        putJsonArray("apps") { t.apps.forEach { add(JsonPrimitive(it)) } }
                        putJsonArray("domains") { t.domains.forEach { add(JsonPrimitive(it)) } }
                        // Only the number of key steps is returned, for example 3 for a three-step
                        // record; the steps themselves are fetched through task_memory_step using
                        // the id.
                        put("stepCount", t.keySteps.size)
                    })
                }
            }
        }
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // A failed execution, a missing or non-array tasks field and an empty result all produce
        // no observation, so a search with zero hits adds nothing.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val tasks = r.content["tasks"] as? JsonArray ?: return emptyList()
        if (tasks.isEmpty()) return emptyList()

        val query = o.argStr("query") ?: ""
        val text = buildString {
            // The header count uses tasks.size, so entries skipped below as non-objects are still
            // counted.
            append("任务记忆检索「$query」找到 ${tasks.size} 条历史经验:").append('\n')
            for (t in tasks) {
                val obj = t as? JsonObject ?: continue
                // Missing or non-primitive goal and conclusion fields become empty strings instead
                // of failing.
                val goal = (obj["goal"] as? JsonPrimitive)?.content ?: ""
                val conclusion = (obj["conclusion"] as? JsonPrimitive)?.content ?: ""
                val id = (obj["id"] as? JsonPrimitive)?.content
                append("- 目标: $goal -> 结论: $conclusion (id: $id)").append('\n')
            }
        }.trimEnd()
        // All tasks go into one Fact observation tagged with the task_memory source.
        return listOf(Observation(ObsKind.Fact, text, "task_memory"))
    }
}
