package com.dradedex.agent.core.agent

/** The caller reads the loop's own clock. */
internal fun AgentLoop.callerNow(): () -> Long = this::now
