package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** A no-arg handler that confirms the login. */
internal class ConfirmLogin(private val browser: UserBrowser) : () -> Unit {

  /**
   * Passes no arguments, so confirmLogin() works only from the browser's own state.
   */
  override fun invoke() = browser.confirmLogin()
}
