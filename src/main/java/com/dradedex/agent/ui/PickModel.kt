package com.dradedex.agent.ui

import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelOptions

/** Pick the model a role pairs with its shared provider. */
fun ModelSetupViewModel.pickModel(providerId: String, role: ModelRole, m: String) {
  // An unknown provider id makes this a no-op; nothing is stored.
  val provider = store.provider(providerId) ?: return

  use(role, provider, m, ModelOptions.ofProvider(provider, store.list()))
}
