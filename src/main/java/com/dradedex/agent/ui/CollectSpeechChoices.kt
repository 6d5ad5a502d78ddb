/*
 * Suspends while collecting speech choices, calling the model's sync on each emission.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.voice.SpeechSettings

internal suspend fun SpeechSettings.collectChoices(model: ModelSetupViewModel) {
  choice.collect(SpeechChoiceSyncCollector(model))
}
