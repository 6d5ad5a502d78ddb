package com.dradedex.agent.core.access

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Sorts apps into [AppCategory] with a model: [model] first, then [fallback] when the first fails
 * or gives no readable answer. Reasons are written in [language].
 */
class AppClassifier(
    private val model: ChatModel,
    private val fallback: ChatModel?,
    private val language: String,
) {
    /**
     * Categories for [apps] (package to label), by package. Apps the model left out or put in no
     * known category are missing from the result.
     */
    suspend fun classify(apps: List<Pair<String, String>>): Map<String, AppClassification> {
        if (apps.isEmpty()) return emptyMap()
        val prompt = apps.joinToString("\n") { (pkg, label) -> "$pkg\t$label" }
        val messages = listOf(Message(Role.User, listOf(Part.Text(prompt)), Author.User))
        for (m in listOfNotNull(model, fallback)) try {
            val reply = m.complete(system(), messages, emptyList())
            parse(reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }, apps.map { it.first }.toSet())
                ?.let { return it }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // try the fallback
        }
        return emptyMap()
    }

    private fun system(): String =
        "Classify each Android app (one per line: package, tab, label) into one category: " +
            AppCategory.entries.filter { it != AppCategory.Unknown }.joinToString(", ") { it.name } +
            ". Answer with one JSON object only, mapping each package to " +
            "{\"category\": <category>, \"reason\": <a few words in $language>}."

    companion object {
        /** The classifications in [raw] for the packages [asked]; null when it holds no JSON object. */
        fun parse(raw: String, asked: Set<String>): Map<String, AppClassification>? {
            val start = raw.indexOf('{')
            val end = raw.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            val o = runCatching { Json.parseToJsonElement(raw.substring(start, end + 1)) as? JsonObject }
                .getOrNull() ?: return null
            return o.entries.mapNotNull { (pkg, v) ->
                if (pkg !in asked) return@mapNotNull null
                val entry = v as? JsonObject ?: return@mapNotNull null
                val name = (entry["category"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val category = AppCategory.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
                    ?: return@mapNotNull null
                val reason = (entry["reason"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
                pkg to AppClassification(category, reason)
            }.toMap()
        }
    }
}
