package com.dradedex.agent.core.uistate

/** The result of one shell command run on the phone: its exit code and its joined output. */
data class CommandOutput(val exitCode: Int, val output: String)
