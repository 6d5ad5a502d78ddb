/*
 * Adapts a MemoryViewModel into a no-argument callback that runs dismissMessage.
 */
package com.dradedex.agent.ui

/** Function reference to [MemoryViewModel.dismissMessage]. */
internal class MemoryScreenDismissMessage(private val vm: MemoryViewModel) : () -> Unit {
    override fun invoke() { vm.dismissMessage() }
}
