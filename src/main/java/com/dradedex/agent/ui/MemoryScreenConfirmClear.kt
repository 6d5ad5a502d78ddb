/*
 * Wraps a MemoryViewModel so calling it runs confirmClear on it.
 */
package com.dradedex.agent.ui

/** Function reference to [MemoryViewModel.confirmClear]. */
internal class MemoryScreenConfirmClear(private val vm: MemoryViewModel) : () -> Unit {
    override fun invoke() { vm.confirmClear() }
}
