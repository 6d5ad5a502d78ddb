/*
 * Holds route helpers: tool-name migration for stored routes, a check that a write call took
 * effect, and size and step limits for routes. withCurrentToolNames rewrites only the steps whose
 * tool is missing from the index. A step stays unchanged when no routable current name resolves.
 */
@file:JvmName("RouteKt")

package com.dradedex.agent.core.replay

import com.dradedex.agent.core.tool.LegacyNames
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 打开类动词：除非结果明确报告 changed 为假，成功即视为生效。
 */
val OPENS = setOf(Verb.LaunchApp, Verb.OpenLink)

/**
 * 将已失效的工具名按 [legacy] 译为现名，只接受可路由的工具；所有步骤的工具都存在时原样返回。
 */
fun Route.withCurrentToolNames(legacy: LegacyNames, tools: ToolIndex): Route {
    val steps = steps
    val obsolete = steps.any { tools[it.tool] == null }
    if (!obsolete) return this
    val translated = steps.map { step ->
        if (tools[step.tool] != null) return@map step
        val current = legacy.resolve(step.tool) { name -> tools[name]?.routable == true }
        if (current != null) step.copy(tool = current) ?: step else step
    }
    return copy(steps = translated)
}

/**
 * 写操作是否确实生效：ok 须为真，且 changed 为真、校验结果为 match，或打开类动词未报告 changed 为假。
 */
fun effectiveWrite(verb: Verb?, result: JsonObject): Boolean {
    // Values compare as JSON primitives, so a string "true" for ok or changed does not count as
    // the boolean.
    if (result["ok"] != JsonPrimitive(true)) return false
    if (result["changed"] == JsonPrimitive(true)) return true
    if (result["verification"] == JsonPrimitive("match")) return true
    // Example: LaunchApp with ok true and no changed key passes; with changed false it fails.
    if (verb in OPENS && result["changed"] != JsonPrimitive(false)) return true
    return false
}

/**
 * 路线的字节数上限。
 */
const val MAX_ROUTE_BYTES = 64 * 1024

/**
 * 路线的步数上限。
 */
const val MAX_ROUTE_STEPS = 60
