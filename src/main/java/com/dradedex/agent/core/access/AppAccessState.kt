package com.dradedex.agent.core.access

/**
 * Which apps the agent may use: [blocked] packages are refused; [shareAllowed] packages are the
 * ones the user let share their screen even though the agent may not use them. [revision] changes
 * whenever the access changes.
 */
data class AppAccessState(
    val available: Boolean = true,
    val blocked: Set<String> = emptySet(),
    val shareAllowed: Set<String> = emptySet(),
    val classifications: Map<String, AppClassification> = emptyMap(),
    val revision: Long = 0L,
) {
    /**
     * Whether a screen of [pkg] may be shared into a chat: never while the access is unavailable;
     * an app the agent may use may be shared, a blocked one only after the user allowed it
     * ([shareAllowed]).
     */
    fun canShare(pkg: String): Boolean = available && (pkg !in blocked || pkg in shareAllowed)
}
