package com.dradedex.agent.core.replay

import com.dradedex.agent.core.action.MacroStep
import com.dradedex.agent.core.route.RouteGraph
import com.dradedex.agent.core.route.RouteGraphEdge
import com.dradedex.agent.core.route.RouteGraphNode
import com.dradedex.agent.core.route.SemanticRouteCache
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Picks the recorded route for a task: a route whose goal [Route.template] matches the whole
 * task, its {N} slots taking the words in their place. Disabled routes never match; among
 * matches the one with most successes wins, then the most recently used. With no match, a route
 * without slots whose goal the [similar] route cache finds close to the task is chosen.
 */
class RouteMatcher(val store: RouteStore, private val similar: SemanticRouteCache? = null) {
    fun choose(task: String): RouteChoice? {
        val goal = task.trim()
        val usable = store.all().filter { !it.disabled && it.steps.isNotEmpty() }
        return usable
            .asSequence()
            .mapNotNull { r -> slotsOf(r.template, goal)?.takeIf { it.size >= r.slots }?.let { RouteChoice(r, it) } }
            .sortedWith(compareByDescending<RouteChoice> { it.route.successes }.thenByDescending { it.route.lastUsedMs })
            .firstOrNull()
            ?: similar?.let { runBlocking { it.lookupRouteGraph(goal) } }?.let { hit ->
                usable.firstOrNull { it.id == hit.graph.graphId && it.slots == 0 }
            }?.let { RouteChoice(it, emptyList()) }
    }

    companion object {
        private val SLOT = Regex("""\{(\d+)\}""")

        /** The slot values of [task] under [template] (in slot order), or null when it does not match. */
        fun slotsOf(template: String, task: String): List<String>? {
            val order = mutableListOf<Int>()
            val pattern = StringBuilder("^")
            var last = 0
            for (m in SLOT.findAll(template.trim())) {
                pattern.append(Regex.escape(template.trim().substring(last, m.range.first)))
                pattern.append("(.+?)")
                order += m.groupValues[1].toInt()
                last = m.range.last + 1
            }
            pattern.append(Regex.escape(template.trim().substring(last))).append("$")
            val match = Regex(pattern.toString(), RegexOption.IGNORE_CASE).find(task) ?: return null
            val values = arrayOfNulls<String>(order.maxOrNull() ?: 0)
            order.forEachIndexed { i, n -> values[n - 1] = match.groupValues[i + 1].trim() }
            if (values.any { it == null }) return null
            return values.map { it!! }
        }
    }
}

/** This route as the semantic route cache keeps it: a node per screen, an edge per step. */
fun Route.asGraph(): RouteGraph = RouteGraph(
    graphId = id, intentKeyword = template, initialNodeId = "n0",
    nodes = (0..steps.size).associate { i ->
        "n$i" to RouteGraphNode("n$i", (steps.getOrNull(i)?.before ?: steps.lastOrNull()?.after)?.packageName.orEmpty(), isTerminal = i == steps.size)
    },
    edges = steps.mapIndexed { i, s ->
        val args = runCatching { Json.parseToJsonElement(s.argsJson).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        RouteGraphEdge("e$i", "n$i", "n${i + 1}", MacroStep(s.tool, args))
    },
)
