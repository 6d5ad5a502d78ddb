package com.dradedex.agent.browser

import kotlinx.serialization.Serializable

/** A page the user opened, or a search ([search]) he made, at [openedAtMs]. */
@Serializable
data class RecentItem(
    val url: String,
    val title: String,
    val host: String?,
    val search: Boolean,
    val openedAtMs: Long,
)
