/*
 * Exposes a composite agent tool that looks up a configured shadow macro, turns it into a plan
 * using string parameters, and walks the plan's flow tree. Each tool call in the tree is sent
 * through the context's sub-action runner. Tap-matching, conditional and loop nodes read a fresh
 * screen snapshot before they decide. One step counter, shared across nested branches and loops,
 * caps the work at the plan's maxTotalSteps and numbers each sub-call id. The first failed
 * sub-call or fail result stops the walk and is returned unchanged; otherwise the tool reports the
 * macro name and the number of steps completed.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.replay.FlowNode
import com.dradedex.agent.core.replay.MacroPredicate
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.interfaces

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Runs a registered shadow macro by name or id. Available only when macros are configured. */
object RunMacro : AgentTool {
    override val def = ToolDef(
        "run_macro",
        Prompts.tool("run_macro"),
        mapOf(
            "name" to str("Registered shadow macro name or id (e.g. 'scroll_until_text', 'dismiss_popup_stack')."),
            "params" to buildJsonObject {
                put("type", "object")
                put("description", "Optional key-value string parameters required by the macro.")
                // Every value in params must be a string.
                put("additionalProperties", buildJsonObject { put("type", "string") })
            },
        ),
        listOf("name"),
    )
    override val verb = Verb.RunMacro
    override val risk = Risk.Write
    override val composite = true

    /**
     * The tool is offered only when at least one shadow macro is configured.
     */
    override fun available(ctx: ToolContext): Boolean = ctx.config.shadowMacros.isNotEmpty()

    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val name = a.str("name", max = 120)!!
        // Matches either the name or the id, and the first configured macro that matches wins.
        val macro = ctx.config.shadowMacros.firstOrNull { it.name == name || it.id == name }
            ?: return fail("macro_not_found", "Unknown shadow macro '$name'.")
        val paramsObj = a.o["params"] as? JsonObject
        // Primitives give their raw content, so strings lose their quotes; arrays and objects fall
        // back to their JSON text.
        val params = paramsObj?.mapValues { (_, v) ->
            (v as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull ?: v.toString()
        } ?: emptyMap()
        // Only an IllegalArgumentException from instantiate becomes invalid_macro_params; other
        // exceptions propagate.
        val plan = try { macro.instantiate(params) } catch (e: IllegalArgumentException) {
            return fail("invalid_macro_params", e.message ?: "invalid macro parameters")
        }
        // This is checked after instantiation, so bad parameters are reported even when
        // sub-actions are missing.
        val sub = ctx.sub
            ?: return fail("sub_actions_unavailable", "run_macro requires composite sub-actions")
        var total = 0

        // Returns null when every node finishes, or the failing execution otherwise; recursive
        // calls share total.
        suspend fun execNodes(nodes: List<FlowNode>): ToolExecution? {
            for (node in nodes) {
                // Checked before every node, including If and RepeatUntil, which do not count
                // themselves; with maxTotalSteps 3, the node after the third counted call fails.
                if (total >= plan.maxTotalSteps) return fail("flow_step_limit_exceeded", "Macro step limit reached")
                when (node) {
                    is FlowNode.Step -> {
                        // Incremented before the call, so ids start at macro_1.
                        total++
                        val call = Part.ToolCall(id = "macro_$total", name = node.tool, argsJson = node.argsJson)
                        val exec = sub.run(call)
                        // Only an explicit ok of false stops the macro; a result without ok
                        // continues.
                        if (exec.content["ok"] == kotlinx.serialization.json.JsonPrimitive(false)) return exec
                    }
                    is FlowNode.TapMatching -> {
                        val snap = ctx.interfaces.peek()
                            ?: return fail("screen_unreadable", "Cannot read screen")
                        val match = MacroPredicate.findMatchingElement(snap, node.texts, node.resourceIdHints)
                        val call = if (match != null) {
                            total++
                            Part.ToolCall(
                                id = "macro_$total",
                                name = "phone_tap",
                                argsJson = buildJsonObject {
                                    put("ref", match.ref)
                                    // The ref is paired with the snapshot it was found in.
                                    put("snapshotId", snap.snapshotId)
                                }.toString(),
                            )
                        } else if (node.fallbackBack) {
                            total++
                            Part.ToolCall(id = "macro_$total", name = "phone_back", argsJson = "{}")
                        } else {
                            return fail("matching_element_not_found", "No matching element for TapMatching")
                        }
                        val exec = sub.run(call)
                        if (exec.content["ok"] == kotlinx.serialization.json.JsonPrimitive(false)) return exec
                    }
                    is FlowNode.If -> {
                        val snap = ctx.interfaces.peek()
                            ?: return fail("screen_unreadable", "Cannot read screen")
                        val branch = if (node.condition.evaluate(snap)) node.thenBranch else node.elseBranch
                        val r = execNodes(branch); if (r != null) return r
                    }
                    is FlowNode.RepeatUntil -> {
                        // A request for 0 iterations becomes 1 and a request for 50 becomes 20; if
                        // stopCondition never holds, the loop ends without error.
                        val maxIter = node.maxIterations.coerceIn(1, 20)
                        for (iter in 0 until maxIter) {
                            val snap = ctx.interfaces.peek()
                                ?: return fail("screen_unreadable", "Cannot read screen")
                            // The stop condition is tested before each body run, so if it is
                            // already true the body never runs.
                            if (node.stopCondition.evaluate(snap)) break
                            val r = execNodes(node.body); if (r != null) return r
                        }
                    }
                }
            }
            return null
        }

        val err = execNodes(plan.flow)
        if (err != null) return err
        // completed is the number of sub-calls issued, including tap and back fallbacks.
        return ok { put("macro", plan.macroName); put("completed", total) }
    }
}
