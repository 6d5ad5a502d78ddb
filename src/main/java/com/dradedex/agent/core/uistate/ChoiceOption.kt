package com.dradedex.agent.core.uistate

/**
 * One labeled choice a prompt offers.
 */
data class ChoiceOption(
    val label: String,
    val clone: Boolean?,
)
