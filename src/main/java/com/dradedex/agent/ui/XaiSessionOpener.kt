package com.dradedex.agent.ui

/**
 * Adapts SignInBrowser.open into a plain function taking the URL.
 */
private class XaiSessionOpener(
  private val receiver: SignInBrowser,
) : (String) -> Unit {
  override fun invoke(url: String) = receiver.open(url)
}
