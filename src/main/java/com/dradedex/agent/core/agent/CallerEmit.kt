package com.dradedex.agent.core.agent

import com.dradedex.agent.core.record.RunEvent

/** The model caller emits through the loop's own emit. */
internal fun AgentLoop.callerEmit(): (RunEvent) -> Unit = this::emit
