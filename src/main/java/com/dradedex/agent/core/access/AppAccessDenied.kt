package com.dradedex.agent.core.access

/** The agent may not use the app [packageName]; [code] says why. */
class AppAccessDenied(
    val code: String,
    val packageName: String?,
    override val message: String,
) : Exception(message) {
    companion object {
        const val BLOCKED = "app_blocked"
        const val UNVERIFIED = "app_access_unverified"
        const val UNAVAILABLE = "app_access_unavailable"
        const val PROTECTED = "app_access_protected"

        private val CODES = setOf(BLOCKED, UNVERIFIED, UNAVAILABLE, PROTECTED)

        /** Whether [code] is one of the app access refusals. */
        fun isAppAccessCode(code: String): Boolean = code in CODES
    }
}
