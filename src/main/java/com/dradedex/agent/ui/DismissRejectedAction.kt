/*
 * Adapts the view model's dismissRejected call into a no-argument function value.
 */
package com.dradedex.agent.ui

private class DismissRejectedAction(private val vm: ChatViewModel) : () -> Unit {
  override fun invoke() = vm.dismissRejected()
}
