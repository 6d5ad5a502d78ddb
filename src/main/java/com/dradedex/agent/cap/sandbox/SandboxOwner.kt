package com.dradedex.agent.cap.sandbox

import com.dradedex.agent.core.workspace.SandboxTree

/** The application holds the one sandbox lock and state of the process. */
interface SandboxOwner {
    val sandboxTree: SandboxTree
    val sandboxState: SandboxState
}
