package com.dradedex.agent.ui

/** Replace one shared provider's key. */
fun ModelSetupViewModel.changeProviderKey(providerId: String, k: String) = store.updateProviderKey(providerId, k)
