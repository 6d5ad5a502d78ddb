package com.dradedex.agent.core.agent

/** Replay waits on the same gate as the loop. */
internal fun AgentLoop.replayGate(): suspend () -> Unit = this::awaitGate
