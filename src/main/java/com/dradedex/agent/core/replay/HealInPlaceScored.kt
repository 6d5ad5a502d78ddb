package com.dradedex.agent.core.replay

import com.dradedex.agent.core.uistate.UiElement

/** One scored candidate: its index [idx], the [element], its [score] and the [minScore] it is held to. */
data class Scored(val idx: Int, val element: UiElement, val score: Double, val minScore: Double)
