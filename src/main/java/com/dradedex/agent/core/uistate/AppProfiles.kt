package com.dradedex.agent.core.uistate

/**
 * Parsing helpers for user profiles and the packages installed in them.
 */
object AppProfiles {

    // `UserInfo{id:name:flags}`, optionally followed by ` running`.
    private val USER = Regex("""UserInfo\{(\d+):(.*):[0-9a-fA-F]+\}(\s+running)?""")
    /**
     * Names are limited to letters, digits, '_' and '.', so a line with any other character is
     * skipped.
     */
    private val PACKAGE = Regex("""^package:([A-Za-z0-9_.]+)\s*$""")

    /**
     * A non-matching line is skipped. Names may contain ':' because the hex flags field anchors
     * the end. An id too large for Int throws.
     */
    fun parseUsers(output: String): List<UserProfile> =
        output.lineSequence().mapNotNull { line ->
            val m = USER.find(line) ?: return@mapNotNull null
            UserProfile(
                id = m.groupValues[1].toInt(),
                name = m.groupValues[2].trim(),
                running = m.groupValues[3].isNotEmpty(),
            )
        }.toList()

    /** Package names from `package:<name>` lines; other lines are skipped. */
    fun parsePackages(output: String): Set<String> =
        output.lineSequence()
            .mapNotNull { PACKAGE.find(it.trim())?.groupValues?.get(1) }
            .toSet()

    /** Maps each package to the names of the profiles it is installed in. */
    fun alsoIn(others: Map<UserProfile, Set<String>>): Map<String, List<String>> {
        // Insertion order keeps packages in first-seen order across profiles.
        val out = LinkedHashMap<String, MutableList<String>>()
        for ((user, pkgs) in others) {
            // An unnamed profile is listed by id, e.g. "user 10".
            for (pkg in pkgs) out.getOrPut(pkg) { mutableListOf() }.add(user.name.ifEmpty { "user ${user.id}" })
        }
        return out
    }
}
