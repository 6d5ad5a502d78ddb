package com.dradedex.agent.core.agent

import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.knowledge.GuideInfo
import com.dradedex.agent.core.knowledge.KNOWLEDGE_KINDS
import com.dradedex.agent.core.knowledge.SKILL_KINDS
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Header above the per-task app/site knowledge recommendations in the guide index. */
const val KNOWLEDGE_INDEX_HEADER =
    "App and website knowledge you can refer to (read the full text with knowledge_read when needed):"

/** Header above the full skill inventory in the guide index. */
const val SKILL_INDEX_HEADER =
    "All skills you have, one line each (when one fits this task, read its full text with skill_read before acting on it):"

/** How many app/site knowledge guides the per-task index surfaces (ranked). Skills are not ranked —
 *  they're listed whole. */
private const val RECOMMEND_COUNT = 3

object GuideRecommender {
    /**
     * For example, kind "skill" and name "notes" give "skill:notes".
     */
    fun id(info: GuideInfo) = "${info.kind}:${info.name}"

    /**
     * For example, "- skill:notes(Notes):Keeps lists", with no space after the colon.
     */
    fun line(info: GuideInfo) =
        "- ${id(info)}(${info.display}):${info.description}"

    /** The per-task guide index for [task]: the top-[RECOMMEND_COUNT] app/site guides relevant to this
     *  task plus the full skill inventory, or null when there's neither.
     *  Skills are listed unranked, plain "skill" kind first, then by name. */
    fun index(catalog: GuideCatalog, task: String): String? {
        // The filter runs before the limit, so skills ranking high do not crowd out knowledge
        // guides.
        val knowledge = catalog.find(task, limit = catalog.items.size, minScore = 60)
            .filter { it.kind in KNOWLEDGE_KINDS }
            .take(RECOMMEND_COUNT)
        // Every skill is listed whatever the task. False sorts before true, so kind "skill" comes
        // first.
        val skills = catalog.items
            .filter { it.kind in SKILL_KINDS }
            .sortedWith(compareBy({ it.kind != "skill" }, { it.name }))
        // Empty groups are dropped so no header appears without lines beneath it.
        val groups = listOf(KNOWLEDGE_INDEX_HEADER to knowledge, SKILL_INDEX_HEADER to skills)
            .filter { it.second.isNotEmpty() }
        if (groups.isEmpty()) return null
        // Groups are joined by a single newline, with no blank line between them.
        return groups.joinToString("\n") { (header, infos) ->
            "$header\n" + infos.joinToString("\n") { line(it) }
        }
    }

    /** The personal-skill name a successful [Verb.SkillRead] just returned, or null. Only personal
     *  reads count. */
    fun viewedPersonal(verb: Verb?, content: JsonObject): String? =
        if (verb == Verb.SkillRead && content["ok"] == JsonPrimitive(true) &&
            ((content["kind"] as? JsonPrimitive)?.contentOrNull == "personal")) {
            (content["name"] as? JsonPrimitive)?.contentOrNull
        } else null
}
