package com.dradedex.agent.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dradedex.agent.browser.PageHosts
import com.dradedex.agent.browser.UserBrowser

/**
 * Teardown for a browser host: removes the lifecycle observer and closes the host, telling the
 * browser whether the activity is only changing configurations.
 */
internal class BrowserDisposeResult(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val browser: UserBrowser,
  private val host: PageHosts.Host,
  private val activity: Activity?,
) : DisposableEffectResult {

  override fun dispose() {
    // Observer goes first, so no further lifecycle events reach it once the host closes.
    lifecycle.removeObserver(observer)
    // A null activity counts as not changing configurations.
    browser.closeHost(host, activity?.isChangingConfigurations == true)
  }
}
