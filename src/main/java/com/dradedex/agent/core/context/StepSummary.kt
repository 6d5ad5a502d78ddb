package com.dradedex.agent.core.context

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A structured summary of folded steps: the [goal], one line per step, the last place a
 * successful result showed, and what the model last said it did. Each [next] gives a new summary.
 */
data class StepSummary(
    val goal: String,
    val steps: List<String> = emptyList(),
    val place: String? = null,
    val said: String? = null,
) {
    /** This summary with one more step [line], its successful [results] and the model's own words. */
    fun next(line: String, results: List<JsonObject>, said: String?): StepSummary = copy(
        steps = steps + line,
        place = results.asReversed().firstNotNullOfOrNull(::placeOf) ?: place,
        said = said?.let(::clip) ?: this.said,
    )

    /** The summary as text under [header]. */
    fun render(header: String): String = buildList {
        add(header)
        if (goal.isNotEmpty()) add("Goal: $goal")
        addAll(steps)
        place?.let { add("Last seen at: $it") }
        said?.let { add("Last said: $it") }
    }.joinToString("\n")

    private companion object {
        const val SAID_LIMIT = 200
        val PLACE_KEYS = listOf("currentApp", "currentSite", "url", "package")

        fun placeOf(o: JsonObject): String? {
            val screen = o["screen"] as? JsonObject
            for (key in PLACE_KEYS) {
                val v = (o[key] as? JsonPrimitive)?.contentOrNull
                    ?: (screen?.get(key) as? JsonPrimitive)?.contentOrNull
                if (!v.isNullOrBlank()) return v
            }
            return null
        }

        fun clip(s: String): String {
            val flat = s.replace('\n', ' ').trim()
            return if (flat.length <= SAID_LIMIT) flat else flat.take(SAID_LIMIT) + "…"
        }
    }
}
