package com.dradedex.agent.cap.sandbox

/** Disk use of the sandbox: the runtime (rootfs), the synced skills and each workspace. */
class SandboxUsage(
    val runtime: Long,
    val skills: Long,
    val workspaces: List<WorkspaceUsage>,
) {
    val workspacesTotal: Long get() = workspaces.sumOf { it.bytes }
    val total: Long get() = runtime + skills + workspacesTotal
}

/** One workspace folder, with the chat it belongs to (null once that chat is deleted). */
class WorkspaceUsage(
    val dirName: String,
    val conversationId: String?,
    val title: String?,
    val bytes: Long,
    val busy: Boolean,
)
