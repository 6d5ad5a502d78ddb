/*
 * Immutable record of one outcome: reached flag, optional value and source, attempt count, method,
 * optional error and hint.
 */
package com.dradedex.agent.core.uistate

data class WheelOutcome(
    val reached: Boolean,
    val value: String?,
    val from: String?,
    val attempts: Int,
    val method: String,
    val error: String? = null,
    val hint: String? = null,
)
