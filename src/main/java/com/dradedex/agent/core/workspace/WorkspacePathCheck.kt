package com.dradedex.agent.core.workspace

import java.io.File

/**
 * A /workspace path checked for use outside the sandbox (e.g. a page upload): the host [file]
 * it names, or the [error] that refuses it.
 */
data class WorkspacePathCheck(val sandboxPath: String, val file: File?, val error: SandboxError?)
