package com.dradedex.agent.cap.web

import kotlinx.serialization.Serializable

/**
 * A website the pages have a sign-in for. [loggedInByUser] when the user signed in on the
 * takeover page; [challengedAtMs] is when the site last asked to verify the sign-in again.
 */
@Serializable
data class SiteEntry(
    val host: String,
    val loggedInByUser: Boolean = false,
    val lastUsedMs: Long = 0L,
    val challengedAtMs: Long? = null,
) {
    /** Whether the site asked for a verification within the last [CHALLENGE_MS] before [now]. */
    fun challenged(now: Long): Boolean = challengedAtMs != null && now - challengedAtMs < CHALLENGE_MS

    companion object {
        const val CHALLENGE_MS = 7L * 24 * 3600 * 1000
    }
}
