/*
 * Exposes a read-only, parallel-safe agent tool that asks the configured task memory store for a
 * page of recent task records and turns each record into JSON. The tool is offered only when a
 * store exists, and execute depends on that. The limit and an optional millisecond cursor go
 * straight to the store's timeline call. The reply carries the page size and, for each task, its
 * summary fields.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.prompt.Prompts

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Task memory timeline tool — retrieves recent task summaries.
 */
object TaskMemoryTimeline : AgentTool {
    override val verb = Verb.TaskMemoryTimeline
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "task_memory_timeline",
        description = Prompts.tool("task_memory_timeline"),
        parameters = mapOf(
            "limit" to int_("Optional number of recent tasks to return, between 1 and 50. Default is 10.", min = 1, max = 50),
            "before" to str("Optional timestamp cursor (in milliseconds) to retrieve tasks executed before this time."),
        ),
        required = emptyList(),
    )

    /**
     * Offers the tool only when a store is configured. execute dereferences the store with !!, so
     * reaching execute without this check would throw.
     */
    override fun available(ctx: ToolContext) = taskMemoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // When the argument is absent or yields no value, the page size falls back to 10.
        val limit = a.int_("limit", 1, 50) ?: 10
        // A cursor that is not a whole number, such as "abc", becomes null and reaches the store
        // the same as an omitted cursor.
        val before = a.str("before")?.toLongOrNull()

        val timeline = ctx.config.taskMemoryStore!!.timeline(limit, before)

        return ok {
            // total is the size of the returned page, not the number of tasks held in the store.
            put("total", timeline.size)
            putJsonArray("timeline") {
                timeline.forEach { task ->
                    add(buildJsonObject {
                        put("id", task.id)
                        put("goal", task.goal)
                        put("conclusion", task.conclusion)
                        put("timestamp", task.timestamp)
                        put("success", task.success)
                        putJsonArray("apps") { task.apps.forEach { add(JsonPrimitive(it)) } }
                        // Only the count of key steps is sent, not the steps themselves, which
                        // keeps each entry small.
                        put("stepCount", task.keySteps.size)
                    })
                }
            }
        }
    }
}
