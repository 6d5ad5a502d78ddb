package com.dradedex.agent.core.watchdog

/**
 * Validation alert with the error texts, a prompt and whether inputs are red-highlighted.
 */
data class FormValidationAlert(
    val texts: List<String>,
    val prompt: String,
    val isRedColor: Boolean
)
