package com.dradedex.agent.cap.phone.shell

/** Runs one shell command as the `shell` uid; its output, or null when there is no shell connection. */
fun interface ShellCommandRunner {
    suspend fun run(command: String): String?
}
