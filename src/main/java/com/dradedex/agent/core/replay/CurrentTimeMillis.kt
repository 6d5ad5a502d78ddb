package com.dradedex.agent.core.replay

/** Wall-clock time source, [System.currentTimeMillis]. */
internal val currentTimeMillis: () -> Long = System::currentTimeMillis
