package com.dradedex.agent.core.agent

/** The steer slot's default: no steers. */
internal suspend fun emptySteers(): List<Pair<String, String>> = emptyList()
