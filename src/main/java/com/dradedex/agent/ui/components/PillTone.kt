package com.dradedex.agent.ui.components

/** Status-pill tone. */
enum class PillTone { Ok, Warn, Neutral, Accent }
