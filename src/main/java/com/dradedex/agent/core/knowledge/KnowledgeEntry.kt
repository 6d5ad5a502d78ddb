package com.dradedex.agent.core.knowledge

/** Where a knowledge entry's way through a service runs: in an Android app or on the web. */
enum class Surface { Android, Web }

/**
 * What the knowledge knows of one way to reach a [service] (shown as [display]) on a [surface]:
 * the app [packages], the web [domains], and for an app the domains [related] to it.
 */
data class KnowledgeEntry(
    val service: String,
    val display: String,
    val surface: Surface,
    val packages: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val related: List<String> = emptyList(),
)
