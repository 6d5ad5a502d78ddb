/*
 * Takes the requested screenshot ids, drops duplicates and looks each one up in the context's
 * recall list in request order. Each match becomes a JSON entry with its id, step and app. Ids
 * without a match are collected separately. Image bytes and their ids build up in two lists that
 * are handed to ToolExecution next to the JSON body. Any missing id sets ok to false, while the
 * result still marks itself recoverable rather than failed.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pulls one to five earlier screens back into the current turn.
 *
 * Ids resolve against ToolContext.shots.recalls. A recall with a PNG is attached as an
 * image; otherwise its elements text is returned. Ids that don't resolve are listed as
 * missing.
 */
object ViewPastScreens : AgentTool {
    override val verb = Verb.ViewPastScreens
    override val risk = Risk.Read
    override val withScreens = true
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "view_past_screens",
        description = Prompts.tool("view_past_screens", "keep" to 20),
        parameters = mapOf(
            "ids" to buildJsonObject {
                put("type", "array")
                put("description", "1-5 screenshotIds from earlier screen reads.")
                put("minItems", 1)
                put("maxItems", 5)
                put("items", buildJsonObject {
                    put("type", "integer")
                    put("minimum", 1)
                })
            },
        ),
        required = listOf("ids"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The !! relies on ids being a required parameter. distinct means a repeated id is fetched
        // and attached once, so [3, 3, 7] becomes [3, 7].
        val ids = a.intList("ids", 1, 5)!!.distinct()
        val images = mutableListOf<ByteArray>()
        val imageIds = mutableListOf<Int>()
        val missing = mutableListOf<Int>()
        val recalls = ctx.shots.recalls
        // Unresolved ids are dropped here and recorded as missing in the also step. For example,
        // ids [3, 7] with only recall 7 present give one screenshot entry for 7 and a missing list
        // of [3].
        val screenshots = ids.mapNotNull { id -> recalls.find { it.id == id } }
            .also { resolved -> missing.addAll(ids.filterNot { id -> resolved.any { it.id == id } }) }
            .map { recall ->
                buildJsonObject {
                    put("id", recall.id); put("step", recall.step); put("app", recall.app)
                    if (recall.png != null) {
                        // Both lists grow together, so images[i] always belongs to the screen id
                        // at imageIds[i].
                        images.add(recall.png); imageIds.add(recall.id)
                        put("imageAttached", true)
                    } else {
                        put("elementsText", recall.elementsText)
                    }
                }
            }
        // resolvedScreenIds carries only ids that had a PNG. Recalls returned as elements text are
        // left out.
        return ToolExecution(
            buildJsonObject {
                // Missing ids are reported as recoverable, not as a failure.
                put("ok", missing.isEmpty())
                put("screenshots", JsonArray(screenshots))
                if (missing.isNotEmpty()) {
                    put("missing", JsonArray(missing.map { JsonPrimitive(it) }))
                    put("error", "screenshot_not_found")
                    // Uses the same keep value of 20 that is given to the tool description, so the
                    // message matches what the model was told.
                    put("message", Feedback.format(
                        "recall_not_found",
                        "keep" to 20,
                    ))
                    put("recoverable", true)
                    put("counts_as_failure", false)
                }
            },
            images = images,
            resolvedScreenIds = imageIds,
        )
    }
}
