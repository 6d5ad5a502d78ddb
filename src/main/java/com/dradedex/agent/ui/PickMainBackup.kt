/*
 * Sets or clears the main backup model, deriving its capabilities from the provider's listed
 * options.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.ModelOptions

/** Select an existing provider model or clear the backup. */
fun ModelSetupViewModel.pickMainBackup(providerId: String?, model: String?) {
  if (providerId == null || model == null) {
    store.useMainBackup(null, null, null)
    return
  }

  // An unknown provider id changes nothing; an unlisted model gets the provider's base
  // capabilities.
  val provider = store.provider(providerId) ?: return
  val capability = ModelOptions.ofProvider(provider, store.list())
    .firstOrNull { it.id == model }
    ?.capabilities
    ?: ModelOptions.baseOf(provider)

  store.useMainBackup(providerId, model, capability)
}
