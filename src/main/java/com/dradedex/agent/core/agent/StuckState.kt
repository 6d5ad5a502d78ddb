package com.dradedex.agent.core.agent

/** In-memory plateau state for one run: the warning count and how often each text was typed per place. */
internal data class StuckState(
    val warnings: Int = 0,
    val typed: Map<String, Int> = emptyMap(),
)
