package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** A no-arg handler that closes the browser's page. */
internal class ClosePage(private val browser: UserBrowser) : () -> Unit {

  /**
   * Keeps no state, so repeated calls each reach closePage() unchanged.
   */
  override fun invoke() = browser.closePage()
}
