/*
 * Runs one child agent from the current run and hands its text back to the caller as tool output.
 * execute takes the parent RunSpec and child host from ctx.config and clamps the step and
 * result-length arguments. It then builds a child RunSpec that shares the parent's thread, limits
 * tools to web and sandbox, and is marked unattended before calling host.spawn. The result text is
 * cut to the limit and returned twice: as a JSON payload and as an untrusted Reply observation.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.child.ChildPhase
import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Trust
import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.run.Attendance
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunOrigin
import com.dradedex.agent.core.run.RunProvenance
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int
import com.dradedex.agent.core.tool.str

import java.util.UUID

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Spawns one bounded child-agent turn for the current run and returns its text result. */
object SpawnAgent : AgentTool {
    /**
     * These bounds fill the description template in def and drive the clamping in execute, so
     * changing one changes both.
     */
    const val DEFAULT_STEPS = 15
    const val MAX_STEPS = 40
    const val DEFAULT_RESULT_CHARS = 4000
    const val MIN_RESULT_CHARS = 500
    const val MAX_RESULT_CHARS = 8000

    override val verb = Verb.SpawnAgent
    override val risk = Risk.Write
    override val offScreen = true

    override val def = ToolDef(
        name = "spawn_agent",
        description = Prompts.tool(
            "spawn_agent",
            "steps" to DEFAULT_STEPS,
            "maxSteps" to MAX_STEPS,
            "chars" to DEFAULT_RESULT_CHARS,
            "maxChars" to MAX_RESULT_CHARS
        ),
        props = mapOf(
            "goal" to str("A bounded research question for the child agent, using web and sandbox reads only."),
            "format" to str("Optional output format.", listOf("text", "json")),
            "maxSteps" to int("Optional step budget for the child, 1-40 (default 15); larger values are lowered to 40.", 1),
            "maxResultChars" to int("Optional length limit of the returned result in characters, 500-8000 (default 4000); values outside are moved into range.", 1)
        ),
        required = listOf("goal")
    )

    /**
     * Both values must be set for the tool to be offered; otherwise the error() calls at the top
     * of execute would throw.
     */
    override fun available(ctx: ToolContext) =
        ctx.config.childHost != null && ctx.config.runSpec != null

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val parent = ctx.config.runSpec ?: error("no parent RunSpec")
        val host = ctx.config.childHost ?: error("no child host")
        val goal = args.str("goal", max = 4000)!!
        val format = args.str("format") ?: "text"
        // The full Int range is accepted here so that coerceIn does the bounding: 100 becomes 40,
        // 0 becomes 1, and a missing value becomes 15.
        val parentMaxSteps = (args.int("maxSteps", Int.MIN_VALUE, Int.MAX_VALUE) ?: DEFAULT_STEPS)
            .coerceIn(1, MAX_STEPS)
        // For example, 200 becomes 500, 10000 becomes 8000, and a missing value becomes 4000.
        val resultLimit = (args.int("maxResultChars", Int.MIN_VALUE, Int.MAX_VALUE) ?: DEFAULT_RESULT_CHARS)
            .coerceIn(MIN_RESULT_CHARS, MAX_RESULT_CHARS)
        // The child gets a fresh UUID id and records the parent id in parentRunId.
        val spec = RunSpec(
            id = RunId(UUID.randomUUID().toString()),
            goal = goal,
            threadId = parent.threadId,
            provenance = RunProvenance(RunOrigin.Child, Attendance.Unattended),
            toolAllowlist = setOf("web", "sandbox"),
            tollControls = true,
            parentRunId = parent.id,
            maxSteps = parentMaxSteps
        )
        val result = host.spawn(spec, format)
        // take leaves text unchanged when it is shorter than the limit.
        val finalText = result.text.take(resultLimit)
        val payload = buildJsonObject {
            // ok is true only for ChildPhase.Completed, while status reports every phase by its
            // lowercased name.
            put("ok", result.phase == ChildPhase.Completed)
            put("childRunId", result.id)
            put("status", result.phase.name.lowercase())
            put("maxSteps", parentMaxSteps)
            put("result", Untrusted.wrap(finalText))
            // These keys appear only when text was cut: a 5000-character result with a 4000 limit
            // adds truncated=true and fullLength=5000.
            if (result.text.length > resultLimit) {
                put("truncated", true)
                put("fullLength", result.text.length)
            }
        }
        // The observation carries the truncated text, marked Trust.Untrusted with source "child".
        return ToolExecution(
            result = payload,
            observations = listOf(Observation(ObsKind.Reply, finalText, "child", trust = Trust.Untrusted))
        )
    }
}
