package com.dradedex.agent.core.access

import kotlinx.serialization.Serializable

/** An app's [category], the [reason] given for it, and whether the person set it by hand. */
@Serializable
data class AppClassification(
    val category: AppCategory,
    val reason: String = "",
    val manual: Boolean = false,
)
