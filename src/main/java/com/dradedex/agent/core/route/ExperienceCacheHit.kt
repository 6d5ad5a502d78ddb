/*
 * Pairs a UiExperienceEntry with its similarity score and an exact-match flag.
 */
package com.dradedex.agent.core.route

import com.dradedex.agent.core.experience.UiExperienceEntry

data class ExperienceCacheHit(
    val entry: UiExperienceEntry,
    val similarity: Double,
    val exactMatch: Boolean
)
