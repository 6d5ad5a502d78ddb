package com.dradedex.agent.core.tool

/**
 * Former tool names and what they are now.
 *  - [formerPrefix]: capability id to the prefix its tools had before they were named
 *    `<id>_<verb>` ("phone" had none, "web" had "browser_").
 *  - [renamed]: current name to the former verb it replaced.
 *  - [retired]: former name to what to do instead; such names resolve to nothing.
 *  - [moved]: former name to the current names that took over its work, in order of preference.
 */
class LegacyNames(
    private val builtin: ToolIndex,
    private val formerPrefix: Map<String, String>,
    private val renamed: Map<String, String>,
    private val retired: Map<String, String>,
    private val moved: Map<String, List<String>>,
) {
    /** What to do instead of the retired tool [name], or null when it is not retired. */
    fun retiredAdvice(name: String): String? = retired[name]

    /**
     * The current name for [name], taking the first candidate [accept] takes; null when there is
     * none or the tool was retired.
     */
    fun resolve(name: String, accept: (String) -> Boolean = { builtin[it] != null }): String? {
        if (name in retired) return null
        if (accept(name)) return name
        direct(name, accept)?.let { return it }
        // A name without its capability prefix: put the prefix on, then look again.
        for ((cap, prefix) in formerPrefix) {
            if (!name.startsWith(prefix)) continue
            val prefixed = "${cap}_${name.removePrefix(prefix)}"
            if (prefixed == name) continue
            if (accept(prefixed)) return prefixed
            direct(prefixed, accept)?.let { return it }
        }
        return null
    }

    /** [name] in its current form, or unchanged when it has none. */
    fun rewrite(name: String): String = resolve(name) ?: name

    private fun direct(name: String, accept: (String) -> Boolean): String? {
        moved[name]?.firstOrNull(accept)?.let { return it }
        return renamed.entries.firstOrNull { (current, former) ->
            formerName(current, former) == name && accept(current)
        }?.key
    }

    /** The former full name of [current], whose former verb was [former]. */
    private fun formerName(current: String, former: String): String {
        // A capability without a former prefix kept its verbs' names as they were.
        val prefix = formerPrefix[current.substringBefore('_', "")] ?: return former
        return if (former.startsWith(prefix)) former else prefix + former
    }
}
