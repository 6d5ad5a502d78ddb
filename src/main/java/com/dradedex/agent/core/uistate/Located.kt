package com.dradedex.agent.core.uistate

/**
 * What a located ref was found as: the [target] the model described, the name the screen
 * [readName]s there, the path it was found [via], and whether the point is [unverified].
 */
data class Located(
    val target: String?,
    val readName: String?,
    val via: String?,
    val unverified: Boolean = false,
)
