/*
 * Exposes viewModel.runningGoal(fallback) as a plain String-to-String function.
 */
package com.dradedex.agent.ui

private class ChatViewModelRunningGoal(
    private val viewModel: ChatViewModel,
) : (String) -> String {
    override fun invoke(fallback: String): String = viewModel.runningGoal(fallback)
}
