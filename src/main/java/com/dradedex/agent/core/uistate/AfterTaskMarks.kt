package com.dradedex.agent.core.uistate

/**
 * What the agent decided to do with an app when the task ends: keep it running or close it. Marks
 * are kept per package and user (null: the main app); a later mark replaces an earlier one.
 */
class AfterTaskMarks {
    /** One decision, with the agent's [reason]. */
    data class Mark(val packageName: String, val user: Int?, val keep: Boolean, val reason: String)

    private val marks = LinkedHashMap<Pair<String, Int?>, Mark>()

    /** Records the mark for [pkg] and [user]; the mark it replaces, or null when there was none. */
    @Synchronized
    fun mark(pkg: String, user: Int?, keep: Boolean, reason: String): Mark? =
        marks.put(pkg to user, Mark(pkg, user, keep, reason))

    /** The mark of [pkg] and [user], if any. */
    @Synchronized
    fun of(pkg: String, user: Int?): Mark? = marks[pkg to user]

    /** Every mark, in the order first made. */
    @Synchronized
    fun all(): List<Mark> = marks.values.toList()
}
