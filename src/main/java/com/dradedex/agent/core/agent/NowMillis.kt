package com.dradedex.agent.core.agent

/** Default clock: wall-clock time in milliseconds. */
internal val nowMillis: () -> Long = System::currentTimeMillis
