package com.dradedex.agent.ui

import com.dradedex.agent.browser.RecentPages

/** A no-arg handler that clears the recent-pages log. */
internal class ClearRecentPages(private val pages: RecentPages) : () -> Unit {

  /**
   * Keeps no state, so each call reaches clear() on the same log.
   */
  override fun invoke() = pages.clear()
}
