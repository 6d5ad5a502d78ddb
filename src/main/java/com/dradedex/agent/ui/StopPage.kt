package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** Stops the browser's page load. */
internal class StopPage(private val browser: UserBrowser) : () -> Unit {

  /**
   * Keeps no state; each call invokes stop() on the same browser.
   */
  override fun invoke() = browser.stop()
}
