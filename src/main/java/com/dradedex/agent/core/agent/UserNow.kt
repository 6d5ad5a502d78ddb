package com.dradedex.agent.core.agent

/** The user exchange reads the loop's own clock. */
internal fun AgentLoop.userNow(): () -> Long = this::now
