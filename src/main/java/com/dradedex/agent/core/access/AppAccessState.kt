package com.dradedex.agent.core.access

/**
 * Which apps the agent may use: [blocked] packages are refused, [shareAllowed] packages may
 * receive shared content. [revision] changes whenever the access changes.
 */
data class AppAccessState(
    val available: Boolean = true,
    val blocked: Set<String> = emptySet(),
    val shareAllowed: Set<String> = emptySet(),
    val classifications: Map<String, AppClassification> = emptyMap(),
    val revision: Long = 0L,
)
