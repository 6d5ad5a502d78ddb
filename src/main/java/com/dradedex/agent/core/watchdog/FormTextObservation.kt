package com.dradedex.agent.core.watchdog

/**
 * Observed textual element with its color and bounds.
 */
data class FormTextObservation(
    val text: String,
    val colorHex: String? = null,
    val isRedOrErrorColor: Boolean = false,
    val bounds: List<Int> = emptyList()
)
