package com.dradedex.agent.core.agent

import com.dradedex.agent.core.record.RunEvent

/** The review emits through the loop's own emit. */
internal fun AgentLoop.reviewEmit(): (RunEvent) -> Unit = this::emit
