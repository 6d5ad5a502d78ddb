package com.dradedex.agent.core.workspace

/**
 * A sandbox operation refused or failed, with a machine [code] the model reads, a plain
 * [message], and whether the model can [recoverable]ly try again another way.
 */
class SandboxError(
    val code: String,
    message: String,
    val recoverable: Boolean,
) : Exception(message)
