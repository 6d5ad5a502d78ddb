package com.dradedex.agent.core.replay

import kotlinx.serialization.Serializable

/**
 * Serializable UI selector for a recorded widget: role, name, optional
 * resource id, bounds and ordinal.
 *
 * uniqueAtRecord defaults to false when absent from the serialized form.
 */
@Serializable
data class Selector(
    val role: String,
    val name: String,
    val resourceId: String?,
    val bounds: List<Int>,
    val ordinal: Int,
    val uniqueAtRecord: Boolean = false,
)
