package com.dradedex.agent.settings

/** The service a sign-in targets, or [None]. */
enum class SignInTarget { None, ChatGpt, Xai, OpenRouter }
