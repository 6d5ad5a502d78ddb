/*
 * Lets the browser's reload action be passed wherever a () -> Unit is expected.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.browser.UserBrowser

/** Reloads the browser's page. */
internal class ReloadPageButton(private val browser: UserBrowser) : () -> Unit {

  override fun invoke() = browser.reload()
}
