package com.dradedex.agent.ui

/** An account provider (xAI, OpenRouter) as saved: whether it is signed in, and its provider. */
data class SubscriptionAccount(val signedIn: Boolean, val providerId: String? = null)
