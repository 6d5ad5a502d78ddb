/*
 * Wraps the view model's reopenPip call as a no-argument function value.
 */
package com.dradedex.agent.ui

private class ReopenPipAction(private val vm: ChatViewModel) : () -> Unit {
  override fun invoke() = vm.reopenPip()
}
