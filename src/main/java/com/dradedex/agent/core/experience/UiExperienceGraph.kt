/*
 * Contract for storing successful macro entries and for finding or dropping them by app and page
 * signature; the two writes may throw IOException, and lookup can return null.
 */
package com.dradedex.agent.core.experience

import java.io.IOException

interface UiExperienceGraph {
    @Throws(IOException::class)
    suspend fun recordSuccess(entry: UiExperienceEntry)

    @Throws(IOException::class)
    suspend fun invalidate(appId: String, pageSignature: String)

    suspend fun lookup(appId: String, pageSignature: String, intent: String): UiExperienceEntry?
}
