package com.dradedex.agent.cap.sandbox

import android.content.Context
import com.dradedex.agent.core.workspace.SandboxTree
import com.dradedex.agent.core.workspace.WorkspaceFileGate
import java.io.File
import java.security.MessageDigest

/**
 * Where the sandbox lives on the host: [root] holds the [rootfs], the synced [skills] and the
 * /proc stand-ins; the chats' workspaces sit beside it under [work], so a reset keeps them.
 */
open class SandboxDirs(
    val root: File,
    val work: File,
    val tmp: File,
    private val libDir: File,
    /** The user's skill folders that [SkillsSync] copies into [skills]. */
    val userSkills: File,
    val tree: SandboxTree,
) {
    constructor(context: Context) : this(
        root = File(context.filesDir, "sandbox"),
        work = File(context.filesDir, "workspaces"),
        tmp = File(context.cacheDir, "sandbox-tmp"),
        libDir = File(context.applicationInfo.nativeLibraryDir ?: context.filesDir.path),
        userSkills = File(context.filesDir, "skills"),
        tree = (context.applicationContext as? SandboxOwner)?.sandboxTree ?: FALLBACK_TREE,
    )

    val rootfs: File get() = File(root, "rootfs")
    val skills: File get() = File(root, "skills")
    val procStandIns: File get() = File(root, "proc")
    val gate: WorkspaceFileGate get() = GATE

    /** A native library shipped with the app (the runner, proot and its loader). */
    fun lib(name: String): File = File(libDir, name)

    /**
     * The workspace folder of conversation [id]: the id itself when it is a plain name, else a
     * hash of it, so no id can name a path.
     */
    fun workspace(id: String): File = File(work, dirName(id))

    /** Deletes the workspace of conversation [id]. */
    fun removeSandbox(id: String) = gate.deleteTree(work, dirName(id))

    private fun dirName(id: String): String =
        if (id.matches(PLAIN) && !id.startsWith(".")) id
        else "h-" + MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    private companion object {
        val PLAIN = Regex("[A-Za-z0-9._-]{1,100}")
        val GATE = WorkspaceFileGate()
        /** For contexts whose application is no [SandboxOwner]. */
        val FALLBACK_TREE = SandboxTree()
    }
}
