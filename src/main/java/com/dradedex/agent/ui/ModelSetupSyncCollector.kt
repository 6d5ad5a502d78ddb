package com.dradedex.agent.ui

import kotlinx.coroutines.flow.FlowCollector

/** Re-syncs the setup state whenever the observed flow emits. */
internal class ModelSetupSyncCollector<T>(
  private val model: ModelSetupViewModel,
) : FlowCollector<T> {
  /**
   * The emitted value is ignored; every emission triggers a full resync.
   */
  override suspend fun emit(value: T) {
    model.sync()
  }
}
