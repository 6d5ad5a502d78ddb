package com.dradedex.agent.ui

import com.dradedex.agent.settings.SignInTarget

/** The services whose account sign-in yields a provider key. */
enum class AccountProvider {
    Xai,
    OpenRouter,
    ;

    companion object {
        /** The account provider a sign-in [target] is for, or null for ChatGPT and none. */
        fun of(target: SignInTarget): AccountProvider? = when (target) {
            SignInTarget.Xai -> Xai
            SignInTarget.OpenRouter -> OpenRouter
            SignInTarget.ChatGpt, SignInTarget.None -> null
        }
    }
}
