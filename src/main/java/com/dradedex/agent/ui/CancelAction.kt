/*
 * Wraps the view model's cancel call as a no-argument function value.
 */
package com.dradedex.agent.ui

private class CancelAction(private val vm: ChatViewModel) : () -> Unit {
  override fun invoke() = vm.cancel()
}
