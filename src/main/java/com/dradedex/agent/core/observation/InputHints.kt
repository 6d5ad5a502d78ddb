package com.dradedex.agent.core.observation

/** The input fields a screen read showed: their [names] and the [focused] one, if any. */
data class InputHints(val names: List<String>, val focused: String?)
