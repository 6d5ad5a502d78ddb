/*
 * Applies each non-null account sign-in outcome to the setup UI state, then passes it to the
 * sign-in registry's consumeOutcome.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.AccountOutcome
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AccountOutcomeCollector(
  private val model: ModelSetupViewModel,
) : FlowCollector<AccountOutcome?> {
  override suspend fun emit(value: AccountOutcome?) {
    val outcome = value ?: return
    // Outcomes whose target maps to no account provider are ignored, and they are never consumed.
    val provider = AccountProvider.of(outcome.target) ?: return
    model._state.update { current ->
      if (outcome.providerId != null) {
        model.snapshot(
          current.copy(
            accountSignIn = AccountSignInUi(),
            signedInProvider = outcome.providerId,
          ),
        )
      } else {
        current.copy(
          accountSignIn = AccountSignInUi(
            provider = provider,
            failure = outcome.failure,
          ),
        )
      }
    }
    model.signIns.consumeOutcome(outcome)
  }
}
