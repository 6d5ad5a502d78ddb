/*
 * A function object that forwards each URL to the sign-in browser's open.
 */
package com.dradedex.agent.ui

internal class XaiSessionOpener(
  private val receiver: SignInBrowser,
) : (String) -> Unit {
  override fun invoke(url: String) = receiver.open(url)
}
