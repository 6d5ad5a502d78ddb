package com.dradedex.agent.core.uistate

/** One line of on-screen text, its bounds on the 0..1000 scale and the recognizer's confidence (null: unknown). */
class VisibleTextLine(
    val text: String,
    boundsNorm: List<Int>,
    val confidence: Float? = null,
) {
    val bounds: List<Int> = boundsNorm
}
