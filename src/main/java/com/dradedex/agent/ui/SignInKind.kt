package com.dradedex.agent.ui

/** The ways to sign in to a provider.
 *
 *  @property account the provider account this sign-in is for; null for ChatGPT.
 *  @property label the display name. */
enum class SignInKind(
    val account: AccountProvider?,
    val label: String,
    /** Short lowercase identifier. */
    val tag: String,
) {
    ChatGpt(account = null, label = "ChatGPT", tag = "chatgpt"),
    Xai(account = AccountProvider.Xai, label = "xAI / Grok", tag = "xai"),
    OpenRouter(account = AccountProvider.OpenRouter, label = "OpenRouter", tag = "openrouter"),
    ;

    /** The key-form preset — null for ChatGPT. */
    val keyPreset: String? get() = when (this) {
        ChatGpt -> null
        Xai -> "xAI"
        OpenRouter -> "OpenRouter"
    }

    /**
     * Throws NoSuchElementException when no entry matches; ChatGpt's null account means it is
     * never returned, and duplicate accounts resolve to the earliest entry.
     */
    companion object {
        /** The kind for [account]; throws if none matches. */
        fun of(account: AccountProvider): SignInKind =
            SignInKind.entries.first { it.account == account }
    }
}
