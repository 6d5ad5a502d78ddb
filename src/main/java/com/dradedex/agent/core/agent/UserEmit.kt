package com.dradedex.agent.core.agent

import com.dradedex.agent.core.record.RunEvent

/** The user exchange emits through the loop's own emit. */
internal fun AgentLoop.userEmit(): (RunEvent) -> Unit = this::emit
