/*
 * Turns the view model's cancelClear call into a no-argument callback.
 */
package com.dradedex.agent.ui

class CancelClearAction(private val viewModel: MemoryViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.cancelClear()
    }
}
