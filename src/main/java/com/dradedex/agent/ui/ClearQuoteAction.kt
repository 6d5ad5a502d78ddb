package com.dradedex.agent.ui

/**
 * The composer's action that clears the quote.
 */
private class ClearQuoteAction(private val vm: ChatViewModel) : () -> Unit {
  /**
   * Keeps no state; returns whatever vm.clearQuote() returns to the caller.
   */
  override fun invoke() = vm.clearQuote()
}
