package com.dradedex.agent.ui.components

import com.dradedex.agent.edge.MnnPocketModelStore
import kotlinx.coroutines.CoroutineScope

// Starts the pocket model download with the store's default arguments.
internal class PocketWeightsRetry(private val store: MnnPocketModelStore) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is unused; only the store call runs.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    store.startDownload()
  }
}
