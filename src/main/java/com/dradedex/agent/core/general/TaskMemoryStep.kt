/*
 * Exposes a read-only agent tool that fetches one stored task record by id and returns it in full,
 * including its ordered key steps. It complements task_memory_search, whose results carry only ids
 * and a step count, so a search is normally followed by this lookup. An unknown id yields a
 * structured not_found failure rather than an exception.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * task_memory_step — loads detailed steps of a past task execution.
 * Returns the task record with its key steps (step, tool, action, note).
 */
object TaskMemoryStep : AgentTool {
    override val verb = Verb.TaskMemoryStep
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "task_memory_step",
        description = Prompts.tool("task_memory_step"),
        parameters = mapOf(
            "id" to str("Unique task memory id, e.g. tm_1234567890abcdef"),
        ),
        required = listOf("id"),
    )

    override fun available(ctx: ToolContext) = taskMemoryOn(ctx)

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // id is required by the definition, and the !! throws if the value is absent; the 100-char
        // cap is passed to the reader.
        val id = a.str("id", max = 100)!!
        // As in the search tool, a null store throws here at the !!.
        val memoryStore = ctx.config.taskMemoryStore!!
        // A lookup miss becomes a not_found failure whose message repeats the requested id.
        val memory = memoryStore.get(id) ?: return fail("not_found", "Task memory with id '$id' was not found")

        return ok {
            put("id", memory.id)
            put("goal", memory.goal)
            put("conclusion", memory.conclusion)
            put("timestamp", memory.timestamp)
            put("success", memory.success)
            putJsonArray("apps") { memory.apps.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("domains") { memory.domains.forEach { add(JsonPrimitive(it)) } }
            // Steps keep the order the store holds them in, and each one becomes an object with
            // step, tool and action.
            putJsonArray("steps") {
                memory.keySteps.forEach { s ->
                    add(buildJsonObject {
                        put("step", s.step)
                        put("tool", s.tool)
                        put("action", s.action)
                        // note is written only when it is non-null, so consumers must treat that
                        // key as optional.
                        s.note?.let { put("note", it) }
                    })
                }
            }
        }
    }
}
