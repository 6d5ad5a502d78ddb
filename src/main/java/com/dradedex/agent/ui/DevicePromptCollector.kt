/*
 * Copies each non-null device sign-in prompt (user code, URL, expiry) into the account sign-in
 * panel and marks it running.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.DevicePrompt
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DevicePromptCollector(
  private val model: ModelSetupViewModel,
) : FlowCollector<DevicePrompt?> {
  override suspend fun emit(value: DevicePrompt?) {
    val current = value ?: return
    // Skipped when the registry's current target maps to no account provider; the panel's other
    // fields are kept.
    val provider = AccountProvider.of(model.signIns.target) ?: return
    model._state.update { uiState ->
      uiState.copy(
        accountSignIn = uiState.accountSignIn.copy(
          provider = provider,
          running = true,
          userCode = current.userCode,
          openUrl = current.openUrl,
          expiresAtMs = current.expiresAtMs,
        ),
      )
    }
  }
}
