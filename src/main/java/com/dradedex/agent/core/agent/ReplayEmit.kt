package com.dradedex.agent.core.agent

import com.dradedex.agent.core.record.RunEvent

/** Replay emits through the loop's own emit. */
internal fun AgentLoop.replayEmit(): (RunEvent) -> Unit = this::emit
