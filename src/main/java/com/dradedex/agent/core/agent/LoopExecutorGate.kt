package com.dradedex.agent.core.agent

/** The executor waits on the loop's gate. */
internal fun AgentLoop.loopExecutorGate(): suspend () -> Unit = this::awaitGate
