package com.dradedex.agent.ui

/** A no-arg handler that tells the page chat it was touched. */
internal class TouchPageChat(private val chat: PageChat) : () -> Unit {

  /**
   * Keeps no state; every call reports a touch, even several in a row.
   */
  override fun invoke() = chat.touched()
}
