package com.dradedex.agent.core.action

/**
 * The risk level [RiskJudge.assess] assigns to an action, and whether the
 * action is a payment.
 */
data class Risk(
    val level: ActionRisk,
    val payment: Boolean = false,
)
