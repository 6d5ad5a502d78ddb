package com.dradedex.agent

import com.dradedex.agent.core.cap.sandbox.SandboxStatus

/**
 * true only for SandboxStatus.Ready; any other status gives false.
 */
suspend fun isSandboxReady(status: SandboxStatus): Boolean =
  status is SandboxStatus.Ready

/** The name HanaApp waits on the sandbox status with. */
val onCreateReadyCheck: suspend (SandboxStatus) -> Boolean = ::isSandboxReady
