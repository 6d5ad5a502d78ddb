package com.dradedex.agent.core.replay

/**
 * Picks the recorded route for a task: a route whose goal [Route.template] matches the whole
 * task, its {N} slots taking the words in their place. Disabled routes never match; among
 * matches the one with most successes wins, then the most recently used.
 */
class RouteMatcher(val store: RouteStore) {
    fun choose(task: String): RouteChoice? {
        val goal = task.trim()
        return store.all()
            .asSequence()
            .filter { !it.disabled && it.steps.isNotEmpty() }
            .mapNotNull { r -> slotsOf(r.template, goal)?.takeIf { it.size >= r.slots }?.let { RouteChoice(r, it) } }
            .sortedWith(compareByDescending<RouteChoice> { it.route.successes }.thenByDescending { it.route.lastUsedMs })
            .firstOrNull()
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
