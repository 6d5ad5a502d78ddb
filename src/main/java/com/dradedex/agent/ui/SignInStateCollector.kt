/*
 * The when branches run in order, so the ChatGPT cases are checked before the account panel cases;
 * prompt and target are read once, before the update.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.SignInTarget
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the sign-in registry's running flag into the UI state. */
internal class SignInStateCollector(
  private val model: ModelSetupViewModel,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    val prompt = model.signIns.devicePrompt
    val target = model.signIns.target
    model._state.update { current ->
      when {
        // Starting only moves ChatGPT from Idle to Running; any other list state falls through to
        // the later branches.
        value && target == SignInTarget.ChatGpt &&
          current.chatGptSignIn == ListState.Idle -> current.copy(
          chatGptSignIn = ListState.Running,
        )
        !value && current.chatGptSignIn == ListState.Running -> model.snapshot(
          current.copy(
            chatGptSignIn = ListState.Idle,
          ),
        )
        // Prompt fields override the panel's values; with no prompt, the existing values stay.
        value && AccountProvider.of(target) != null -> current.copy(
          accountSignIn = current.accountSignIn.copy(
            provider = AccountProvider.of(target),
            running = true,
            userCode = prompt?.userCode ?: current.accountSignIn.userCode,
            openUrl = prompt?.openUrl ?: current.accountSignIn.openUrl,
            expiresAtMs = prompt?.expiresAtMs
              ?: current.accountSignIn.expiresAtMs,
          ),
        )
        // Stopping resets the whole panel and passes the state through snapshot.
        !value && current.accountSignIn.running -> model.snapshot(
          current.copy(
            accountSignIn = AccountSignInUi(),
          ),
        )
        else -> current
      }
    }
  }
}
