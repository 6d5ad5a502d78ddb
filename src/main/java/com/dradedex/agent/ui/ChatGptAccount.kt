package com.dradedex.agent.ui

/** The ChatGPT account behind the ChatGPT provider: whether it is signed in, and its provider. */
data class ChatGptAccount(val signedIn: Boolean, val providerId: String? = null)
