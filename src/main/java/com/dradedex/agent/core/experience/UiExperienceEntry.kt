/*
 * Serializable record of macro steps that worked for one app page and intent keyword, defaulting
 * to one success timestamped at creation.
 */
package com.dradedex.agent.core.experience

import com.dradedex.agent.core.action.MacroStep
import kotlinx.serialization.Serializable

@Serializable
data class UiExperienceEntry(
    val appId: String,
    val pageSignature: String,
    val intentKeyword: String,
    val macroActions: List<MacroStep>,
    val successCount: Int = 1,
    val lastVerifiedTimestamp: Long = System.currentTimeMillis()
)
