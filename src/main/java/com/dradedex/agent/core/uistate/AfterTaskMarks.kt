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

    /** The apps marked keep, as the shell's keys: the package, or `package@user` for another copy. */
    @Synchronized
    fun keepKeys(): List<String> = marks.values.filter { it.keep }.map { key(it) }

    /** The apps marked close, in the same key form as [keepKeys]. */
    @Synchronized
    fun closeKeys(): List<String> = marks.values.filter { !it.keep }.map { key(it) }

    private fun key(m: Mark): String = if (m.user == null) m.packageName else "${m.packageName}@${m.user}"
}
