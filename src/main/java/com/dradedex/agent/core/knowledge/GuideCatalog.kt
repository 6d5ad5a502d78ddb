package com.dradedex.agent.core.knowledge

import com.dradedex.agent.core.skills.PersonalSkill
import com.dradedex.agent.core.skills.SkillStatus

/** Guide kinds that describe an app or a website. */
val KNOWLEDGE_KINDS: Set<String> = setOf("app", "site")

/** Guide kinds that are skills: bundled ones and the user's own. */
val SKILL_KINDS: Set<String> = setOf("skill", "personal")

/**
 * One guide as the catalog lists it. [files] are its readable files, the main one first; for app
 * and site guides [service] names what they cover, [routes] the channels ("android", "browser")
 * they know a way through, [places] the hosts or packages they are about and [pace] how fast
 * those places may be driven.
 */
data class GuideInfo(
    val kind: String,
    val name: String,
    val display: String,
    val description: String,
    val files: List<String>,
    val service: String? = null,
    val routes: Set<String> = emptySet(),
    val places: Set<String> = emptySet(),
    val pace: String? = null,
)

/** What reading a guide gives: the file's text, or why there is none. */
sealed interface GuideView {
    data class Found(val info: GuideInfo, val file: String, val content: String, val truncated: Boolean) : GuideView
    data class Failed(val error: String, val message: String) : GuideView
}

/** The note added to a guide's text about running its scripts. */
fun toolsNote(scriptsOffered: Boolean): String =
    if (scriptsOffered) "Scripts listed under scripts can be run with the bundled-script tool."
    else "Bundled scripts cannot be run in this task; follow the steps by hand."

/**
 * The guides the agent can search and read: [items] with the text of each of their files
 * (by "kind/name/file").
 */
class GuideCatalog(
    val items: List<GuideInfo>,
    private val texts: Map<String, String>,
) {
    /**
     * Guides of the kinds in [among] (and of [kind], when given) ranked by how much of [query]
     * their name, title and description hold; the score runs 0..100.
     */
    fun find(
        query: String,
        kind: String? = null,
        limit: Int = DEFAULT_LIMIT,
        minScore: Int = 1,
        among: Set<String> = KNOWLEDGE_KINDS + SKILL_KINDS,
    ): List<GuideInfo> {
        val words = words(query)
        if (words.isEmpty()) return emptyList()
        return items.asSequence()
            .filter { it.kind in among && (kind.isNullOrBlank() || it.kind == kind) }
            .map { it to score(it, words) }
            .filter { it.second >= minScore }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
            .toList()
    }

    /**
     * The guide [name] (optionally "kind:name", as the guide index lists it) of a kind in [among]:
     * its main file, or [filePath] among its files.
     */
    fun view(name: String, filePath: String?, note: String, among: Set<String>): GuideView {
        val kind = name.substringBefore(':', "").takeIf { it in among }
        val bare = if (kind != null) name.substringAfter(':') else name
        val info = items.firstOrNull { it.name == bare && it.kind in among && (kind == null || it.kind == kind) }
            ?: return GuideView.Failed("not_found", "No guide named $name.")
        val file = filePath ?: info.files.firstOrNull()
            ?: return GuideView.Failed("not_found", "$name has no files.")
        if (file !in info.files) return GuideView.Failed("file_not_found", "$name has no file $file; its files: ${info.files.joinToString()}.")
        val text = texts["${info.kind}/${info.name}/$file"]
            ?: return GuideView.Failed("file_not_found", "$file of $name could not be read.")
        val truncated = text.length > MAX_VIEW_CHARS
        val body = if (truncated) text.take(MAX_VIEW_CHARS) else text
        val content = if (info.files.any { it.startsWith(SCRIPTS) }) "$body\n\n$note" else body
        return GuideView.Found(info, file, content, truncated)
    }

    /** The directory holding [info]'s scripts, or "" when it has none. */
    fun scriptSource(info: GuideInfo): String =
        if (info.files.any { it.startsWith(SCRIPTS) }) "${info.kind}/${info.name}" else ""

    /** Whether a guide about [service] knows a way through [channel]. */
    fun hasRoute(service: String, channel: String): Boolean =
        items.any { it.service == service && channel in it.routes }

    /** The pace a site guide sets for [host] (or a parent domain of it). */
    fun sitePace(host: String): String? =
        items.firstOrNull { g -> g.kind == "site" && g.pace != null && g.places.any { host == it || host.endsWith(".$it") } }?.pace

    /** The pace an app guide sets for the package [pkg]. */
    fun appPace(pkg: String): String? =
        items.firstOrNull { it.kind == "app" && it.pace != null && pkg in it.places }?.pace

    /** Every bundled script as "kind/name/scripts/file". */
    fun runnableScripts(): Set<String> =
        items.flatMap { g -> g.files.filter { it.startsWith(SCRIPTS) }.map { "${g.kind}/${g.name}/$it" } }.toSet()

    /**
     * This catalog with the user's [personal] skills as guides of kind "personal" (their markdown
     * the main file, its front matter giving display and description); set-aside ones are left out.
     */
    fun withPersonal(personal: List<PersonalSkill>): GuideCatalog {
        val kept = personal.filter { it.status != SkillStatus.suspended }
        val infos = kept.map { s ->
            val meta = FrontMatter.parse(s.markdown).first
            GuideInfo("personal", s.name, meta["display"] as? String ?: s.name, meta["description"] as? String ?: "", listOf(MAIN))
        }
        return GuideCatalog(items + infos, texts + kept.associate { "personal/${it.name}/$MAIN" to it.markdown })
    }

    private fun score(info: GuideInfo, words: List<String>): Int {
        val name = info.name.lowercase()
        val title = "${info.display} ${info.description} ${info.service.orEmpty()}".lowercase()
        // A word in the name counts double.
        val got = words.sumOf { w -> if (w in name) 2 else if (w in title) 1 else 0 }
        return (got * 100 / (2 * words.size)).coerceAtMost(100)
    }

    companion object {
        private const val DEFAULT_LIMIT = 10
        private const val MAX_VIEW_CHARS = 12_000
        private const val SCRIPTS = "scripts/"
        private const val MAIN = "guide.md"
        private const val ROOT = "/guides/"

        /** Query words: runs of letters or digits, and each CJK character on its own. */
        private fun words(text: String): List<String> =
            Regex("""[\p{IsHan}\p{IsHiragana}\p{IsKatakana}]|[\p{L}\p{N}]+""").findAll(text.lowercase())
                .map { it.value }.distinct().toList()

        /**
         * The guides shipped on the class path: `guides/index.txt` lists one file a line as
         * "kind/name/file"; each guide's main file is `guide.md`, whose front matter gives
         * display, description, service, routes, places and pace.
         */
        fun loadBundled(): GuideCatalog {
            fun res(path: String): String? =
                GuideCatalog::class.java.getResourceAsStream(ROOT + path)?.use { it.readBytes().toString(Charsets.UTF_8) }
            val paths = res("index.txt")?.lines()?.map { it.trim() }?.filter { it.count { c -> c == '/' } >= 2 }.orEmpty()
            val texts = paths.mapNotNull { p -> res(p)?.let { p to it } }.toMap()
            val items = paths.groupBy { it.substringBefore('/') + "/" + it.split('/')[1] }.mapNotNull { (dir, files) ->
                val main = texts["$dir/guide.md"] ?: return@mapNotNull null
                val (kind, name) = dir.split('/')
                val meta = FrontMatter.parse(main).first
                fun list(key: String) = (meta[key] as? List<*>)?.map { it.toString() }?.toSet() ?: (meta[key] as? String)?.let { setOf(it) }.orEmpty()
                val rest = files.map { it.removePrefix("$dir/") }.filter { it != "guide.md" }
                GuideInfo(
                    kind = kind,
                    name = name,
                    display = meta["display"] as? String ?: name,
                    description = meta["description"] as? String ?: "",
                    files = listOf("guide.md") + rest,
                    service = meta["service"] as? String,
                    routes = list("routes"),
                    places = list("places"),
                    pace = meta["pace"] as? String,
                )
            }
            return GuideCatalog(items, texts)
        }
    }
}
