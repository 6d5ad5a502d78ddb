package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** A no-arg handler that navigates the browser back. */
internal class GoBack(private val browser: UserBrowser) : () -> Unit {

  /**
   * Calls back() once per call; nothing here checks for back history.
   */
  override fun invoke() = browser.back()
}
