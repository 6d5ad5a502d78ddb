package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.workspace.SandboxTree
import java.io.File

/** The Linux sandbox as the tools see it; the app's side is AndroidSandbox. */
interface SandboxPort {
    /** The lock over the sandbox's files. */
    val tree: SandboxTree

    fun status(): SandboxStatus

    fun networkAllowed(): Boolean

    /** Starts setup when needed and waits, within a bound, for the sandbox to be Ready. */
    suspend fun prepare()

    /** The scripts bundled in skill folder [skillDir]. */
    fun scriptManifest(skillDir: String): List<ScriptEntry>

    /**
     * The host file behind guest path [sandboxPath] for [workspace]; with [resolveLinks] the
     * real path must stay inside the place it belongs to, else null.
     */
    fun hostPath(workspace: String, sandboxPath: String, resolveLinks: Boolean): File?

    /** Runs [command] in [workspace] at [cwd] (relative to /workspace). */
    suspend fun exec(
        workspace: String,
        cwd: String,
        command: List<String>,
        timeoutSec: Int,
        network: Boolean,
    ): CommandResult

    /** Exports [file] to the user's downloads as [name]; returns the name it was saved as. */
    suspend fun share(file: File, name: String): String
}

/** A script shipped in a skill's scripts/ folder; [network] tells that it needs to go online. */
data class ScriptEntry(val file: String, val network: Boolean)
