package com.dradedex.agent.core.observation

/** Whether an observation's text came from the app's own reading or from outside content. */
enum class Trust { Trusted, Untrusted }
