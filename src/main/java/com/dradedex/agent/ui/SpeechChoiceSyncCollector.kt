/*
 * Ignores the value of each emitted speech choice and calls the setup model's sync.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.voice.SpeechChoice
import kotlinx.coroutines.flow.FlowCollector

internal class SpeechChoiceSyncCollector(
  private val model: ModelSetupViewModel,
) : FlowCollector<SpeechChoice> {
  override suspend fun emit(value: SpeechChoice) {
    model.sync()
  }
}
