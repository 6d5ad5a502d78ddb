/*
 * Adapts CardActions.closeKeptPage into a plain no-argument callback object.
 */
package com.dradedex.agent.capsule

// Bound reference to CardActions.closeKeptPage.
internal class KeptCardCloseAction(private val actions: CardActions) : () -> Unit {
    override fun invoke() = actions.closeKeptPage()
}
