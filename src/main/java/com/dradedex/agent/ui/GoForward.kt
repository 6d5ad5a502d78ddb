package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** A no-arg handler that navigates the browser forward. */
internal class GoForward(private val browser: UserBrowser) : () -> Unit {

  /**
   * Calls forward() once per call; nothing here checks for forward history.
   */
  override fun invoke() = browser.forward()
}
