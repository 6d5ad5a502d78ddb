package com.dradedex.agent.core.knowledge

/**
 * Environment facts for choosing a channel: which apps are installed, which sites the user is
 * signed in on within Hana, whether the web is available, and which sites recently challenged.
 */
data class ChannelFacts(
    val installed: Set<String>,
    val loggedInSites: Set<String>,
    val webAvailable: Boolean,
    val challengedSites: Set<String> = emptySet(),
)
