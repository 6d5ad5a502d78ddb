/*
 * Turns a JSON list of tool steps into a MacroActionChain and runs it, answering with a JSON
 * object whose ok, stepsCount and totalSteps fields report progress. The Args entry point forwards
 * to the two-argument execute, which calls parseChain and then hands the chain to the context's
 * chainExecutor if one is set. Otherwise it sends each step to the context's sub agent as a tool
 * call. The one-argument execute reads only the step count and strategy.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.action.ChainPredicateKind
import com.dradedex.agent.core.action.MacroActionChain
import com.dradedex.agent.core.action.MacroStep
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Speculative macro action chain capability.
 * Runs a sequence of tool macro steps, either through the context's chain executor
 * or one by one through its sub actions, short-circuiting on the first failed step.
 */
object ActionChainTool : PhoneTool {
    override val verb = Verb.PhoneRun
    override val risk = Risk.Write
    override val composite = true
    override val name = "action_chain"

    /**
     * The predicate enum is built from ChainPredicateKind.entries, so a new kind appears in the
     * schema without editing it.
     */
    override val def = ToolDef(
        name = "action_chain",
        description = "Execute a speculative sequence of macro actions with a 35ms render settle window between steps. Halts on assertion failure with undo back compensation.",
        parameters = mapOf(
            "steps" to buildJsonObject {
                put("type", "array")
                put("description", "Ordered list of speculative macro steps")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("tool", buildJsonObject { put("type", "string") })
                        put("args", buildJsonObject { put("type", "object") })
                        put("predicate", buildJsonObject {
                            put("type", "string")
                            put("enum", buildJsonArray {
                                ChainPredicateKind.entries.forEach { add(it.name) }
                            })
                        })
                        put("expectText", buildJsonObject { put("type", "string") })
                        put("timeoutMs", buildJsonObject {
                            put("type", "integer")
                            put("default", 200)
                        })
                    })
                    // Only tool and args are required; parseChain supplies defaults for predicate,
                    // expectText and timeoutMs when they are absent.
                    put("required", buildJsonArray {
                        add("tool")
                        add("args")
                    })
                })
            },
            "fallbackStrategy" to str("Fallback strategy: backtrack, stop_and_query", listOf("backtrack", "stop_and_query"))
        ),
        required = listOf("steps")
    )

    /**
     * Returns false whatever the context holds.
     */
    override fun offered(ctx: ToolContext): Boolean = false

    /**
     * Passes a.o to the two-argument overload, which does the parsing and running.
     */
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = execute(a.o, ctx)

    /**
     * Parses arguments into an executable MacroActionChain.
     */
    fun parseChain(args: JsonObject): MacroActionChain {
        // A missing or non-array steps value yields an empty chain built with the one-argument
        // constructor rather than an error.
        val stepsJson = args["steps"] as? JsonArray ?: return MacroActionChain(emptyList())
        // Entries that are not objects are dropped silently. For example, [1,
        // {"tool":"t","args":{}}] gives one step, and later step indices count only the kept
        // objects.
        val stepsList = stepsJson.filterIsInstance<JsonObject>().map { stepObj ->
            val tool = stepObj["tool"]?.jsonPrimitive?.contentOrNull ?: ""
            // Args may be an object or a string holding JSON. The string "{\"x\":1}" becomes
            // {x:1}, while text that is unparseable or not an object becomes an empty object.
            val argsObj = when (val argsVal = stepObj["args"]) {
                is JsonObject -> argsVal
                is JsonPrimitive -> {
                    try { Json.parseToJsonElement(argsVal.content).jsonObject } catch (e: Throwable) { JsonObject(emptyMap()) }
                }
                else -> JsonObject(emptyMap())
            }
            // valueOf matches names exactly, so an unknown or differently cased predicate falls
            // back to NONE instead of throwing.
            val predKind = stepObj["predicate"]?.jsonPrimitive?.contentOrNull?.let { predStr ->
                try { ChainPredicateKind.valueOf(predStr) } catch (e: Throwable) { null }
            } ?: ChainPredicateKind.NONE
            val expectTxt = stepObj["expectText"]?.jsonPrimitive?.contentOrNull
            // A missing or non-integer timeoutMs falls back to 300.
            val timeoutMs = stepObj["timeoutMs"]?.jsonPrimitive?.longOrNull ?: 300L

            MacroStep(
                tool = tool,
                args = argsObj,
                predicate = predKind,
                expectText = expectTxt,
                timeoutMs = timeoutMs
            )
        }
        // The strategy is not checked against the schema's two values, so any string is carried
        // through.
        val strategy = args["fallbackStrategy"]?.jsonPrimitive?.contentOrNull ?: "backtrack"
        return MacroActionChain(stepsList, strategy)
    }

    /**
     * Reports the step count and fallback strategy without running the steps.
     */
    suspend fun execute(args: JsonObject): ToolExecution {
        val stepsJson = args["steps"] as? JsonArray
            ?: return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "missing_steps")
            })

        // Counts every array entry, including non-object ones that parseChain would drop.
        val count = stepsJson.size
        val strategy = args["fallbackStrategy"]?.jsonPrimitive?.contentOrNull ?: "backtrack"

        return ToolExecution(buildJsonObject {
            put("ok", true)
            put("stepsCount", count)
            put("strategy", strategy)
        })
    }

    suspend fun execute(args: JsonObject, ctx: ToolContext?): ToolExecution {
        // With no context neither an executor nor a sub agent exists, so the call fails before
        // looking at the arguments.
        if (ctx == null) {
            return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "chain_executor_not_available")
                put("message", "Action chain requires an active execution context with chainExecutor or sub.")
            })
        }

        // Checked before parsing so that missing steps reports missing_steps instead of running an
        // empty chain, which parseChain would otherwise return.
        val stepsElem = args["steps"] as? JsonArray
            ?: return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "missing_steps")
            })

        val parsedChain = parseChain(args)
        val customExecutor = ctx.chainExecutor
        // When an executor is present it takes the whole chain and the sub agent is never used.
        if (customExecutor != null) {
            val result = customExecutor(parsedChain)
            return ToolExecution(buildJsonObject {
                put("ok", result.success)
                put("stepsCount", result.completedSteps)
                put("totalSteps", result.totalSteps)
                put("strategy", parsedChain.fallbackStrategy)
                // failedStepIndex, error and shortCircuited are added only on failure, and the
                // first two only if the executor set them.
                if (!result.success) {
                    result.failedStepIndex?.let { put("failedStepIndex", it) }
                    result.failureReason?.let { put("error", it) }
                    put("shortCircuited", result.shortCircuited)
                }
            })
        }

        // Without a chain executor, run the steps one by one through ctx.sub
        val subAgent = ctx.sub
        if (subAgent == null) {
            return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "chain_executor_not_available")
                put("message", "Action chain requires an active execution context with chainExecutor or sub.")
            })
        }

        var completed = 0
        for (step in parsedChain.steps) {
            // Ids count from one, so the first step is sent as chain_step_1. The args object is
            // serialized back into argsJson for the call.
            val dummyCall = Part.ToolCall(
                id = "chain_step_${completed + 1}",
                name = step.tool,
                argsJson = step.args.toString()
            )

            val stepResult = subAgent.run(dummyCall)
            // A result with no boolean ok is treated as success, so only an explicit false stops
            // the chain.
            val success = (stepResult.content["ok"] as? JsonPrimitive)?.booleanOrNull ?: true

            if (!success) {
                val errorMsg = (stepResult.content["error"] as? JsonPrimitive)?.contentOrNull ?: "step_failed"
                return ToolExecution(buildJsonObject {
                    put("ok", false)
                    put("stepsCount", completed)
                    put("totalSteps", parsedChain.steps.size)
                    // The index is zero-based and equals the number completed. If the third step
                    // fails, stepsCount and failedStepIndex are both 2.
                    put("failedStepIndex", completed)
                    put("error", errorMsg)
                    put("shortCircuited", true)
                })
            }
            // Counted only after a step succeeds, so completed always equals the number of
            // successful steps.
            completed++
        }

        // Reached only when every parsed step succeeded. An empty parsed chain reaches it at once
        // with zero steps.
        return ToolExecution(buildJsonObject {
            put("ok", true)
            put("stepsCount", completed)
            put("totalSteps", parsedChain.steps.size)
            put("strategy", parsedChain.fallbackStrategy)
        })
    }
}
