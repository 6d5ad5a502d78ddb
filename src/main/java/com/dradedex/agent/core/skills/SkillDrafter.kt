package com.dradedex.agent.core.skills

import com.dradedex.agent.core.knowledge.FrontMatter
import com.dradedex.agent.core.memory.SensitiveFilter

/**
 * Checks a skill's Markdown before it is saved: its size, its front matter (a name and a
 * description), the sections every skill has, that the tools and bundled scripts it names exist,
 * and that it holds nothing sensitive. [validate] gives the first problem's code, or null.
 */
object SkillDrafter {
    /** The sections every skill must have, as "## <name>" headings. */
    val SECTIONS: List<String> = listOf("When to use", "Steps")

    const val MAX_CHARS = 4000

    private val NAME = Regex("^[A-Za-z0-9\u4e00-\u9fff][A-Za-z0-9_\\- \u4e00-\u9fff]{0,63}$")
    private val TOOL_REF = Regex("`([a-z][a-z0-9]*(?:_[a-z0-9]+)+)`")
    private val SCRIPT_REF = Regex("""\b([a-z]+/[A-Za-z0-9_.-]+/scripts/[A-Za-z0-9_.-]+)""")

    /** [markdown] without a surrounding ``` fence (a model often wraps the document in one). */
    fun stripFence(markdown: String): String {
        val t = markdown.trim()
        if (!t.startsWith("```")) return markdown
        val body = t.substringAfter('\n', "")
        return body.removeSuffix("```").trimEnd()
    }

    fun validate(text: String, knownTools: Collection<String>, scriptTool: String?, knownScripts: Set<String>): String? {
        if (text.length > MAX_CHARS) return "too_long"
        val (fields, body) = FrontMatter.parse(text)
        val name = fields["name"] as? String
        if (name == null || !NAME.matches(name.trim())) return "invalid_name"
        if ((fields["description"] as? String).isNullOrBlank()) return "missing_description"
        val headings = body.lines().filter { it.startsWith("## ") }.map { it.removePrefix("## ").trim().lowercase() }
        if (SECTIONS.any { it.lowercase() !in headings }) return "missing_section"
        if (TOOL_REF.findAll(body).any { it.groupValues[1] !in knownTools && !SCRIPT_REF.containsMatchIn(it.value) }) return "unknown_tool"
        val scripts = SCRIPT_REF.findAll(body).map { it.groupValues[1] }.toList()
        if (scripts.isNotEmpty() && (scriptTool == null || scripts.any { it !in knownScripts })) return "unrunnable_script"
        if (SensitiveFilter.hit(text) != null) return "sensitive"
        return null
    }
}
