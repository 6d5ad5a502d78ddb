package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** A no-arg handler that reloads the browser's page. */
internal class ReloadPage(private val browser: UserBrowser) : () -> Unit {

  /**
   * Forwards every call as is; nothing here filters repeated taps.
   */
  override fun invoke() = browser.reload()
}
