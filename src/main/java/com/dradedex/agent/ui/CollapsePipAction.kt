/*
 * Exposes the view model's collapsePip call as a no-argument function value.
 */
package com.dradedex.agent.ui

private class CollapsePipAction(private val vm: ChatViewModel) : () -> Unit {
  override fun invoke() = vm.collapsePip()
}
