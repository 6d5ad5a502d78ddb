/*
 * Lets the browser's page-close action be passed wherever a () -> Unit is expected.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** Closes the browser's page. */
internal class ClosePageButton(private val browser: UserBrowser) : () -> Unit {

  override fun invoke() = browser.closePage()
}
