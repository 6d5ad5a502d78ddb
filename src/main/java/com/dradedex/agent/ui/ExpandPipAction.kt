/*
 * Exposes the view model's expandPip call as a no-argument function value.
 */
package com.dradedex.agent.ui

internal class ExpandPipAction(private val vm: ChatViewModel) : () -> Unit {
  override fun invoke() = vm.expandPip()
}
