package com.dradedex.agent.core.gate

import com.dradedex.agent.core.risk.IrrevAction

/**
 * A money-spending [action] waiting on the person: where the money goes ([target]), what is bought
 * ([content]), the [amount] shown on screen and the [app] it happens in.
 */
data class ConfirmationRequest(
    val action: IrrevAction,
    val target: String,
    val content: String,
    val amount: String?,
    val app: String,
)
