/*
 * Reports sandbox disk usage and deletes workspace directories under dirs.work. read sizes rootfs,
 * skills and each workspace, matching directory names to conversations through
 * dirs.workspace(id).name and flagging those of active ids as busy. clear and clearAll recompute
 * the busy set first, then delete through dirs.gate inside dirs.tree.shared on the IO dispatcher.
 */
package com.dradedex.agent.cap.sandbox

import com.dradedex.agent.chat.ConversationSummary
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取与清理沙盒占用统计。
 */
internal class SandboxUsageReader(
    private val dirs: SandboxDirs,
    private val conversations: () -> List<ConversationSummary>,
    private val active: () -> Collection<String>,
) {
    fun read(): SandboxUsage {
        // 以工作区目录名对应会话
        val byDir = conversations().associateBy { dirs.workspace(it.id).name }
        val busy = active().map { dirs.workspace(it).name }.toSet()
        // listFiles can return null, giving an empty list; symlinked entries are dropped, so a
        // link's target is never measured.
        val acts = (dirs.work.listFiles()?.toList().orEmpty())
            .filter { !Files.isSymbolicLink(it.toPath()) && it.isDirectory }
            .map { dir ->
                val summary = byDir[dir.name]
                WorkspaceUsage(
                    dir.name,
                    summary?.id,
                    summary?.title,
                    AndroidSandbox.treeBytes(dir.toPath()),
                    busy.contains(dir.name),
                )
            }
            .sortedByDescending { it.bytes }
        return SandboxUsage(
            AndroidSandbox.treeBytes(dirs.rootfs.toPath()),
            AndroidSandbox.treeBytes(dirs.skills.toPath()),
            acts,
        )
    }

    /** 目录正被使用时不清理，返回 false。 */
    suspend fun clear(dirName: String): Boolean {
        // Busy means the name matches an active id's workspace directory name.
        if (busyDirs().contains(dirName)) return false
        dirs.tree.shared {
            withContext(Dispatchers.IO) {
                dirs.gate.deleteTree(dirs.work, dirName)
            }
        }
        return true
    }

    /** 删除所有未被使用的工作区目录，返回因占用而跳过的目录数。 */
    suspend fun clearAll(): Int {
        val busy = busyDirs()
        val names = withContext(Dispatchers.IO) {
            // Unlike read, this keeps every entry name, files included.
            dirs.work.listFiles().orEmpty().map { it.name }
        }
        dirs.tree.shared {
            withContext(Dispatchers.IO) {
                names.filter { !busy.contains(it) }.forEach { name ->
                    // 单个目录删除失败不影响其余目录
                    runCatching { dirs.gate.deleteTree(dirs.work, name) }
                }
            }
        }
        // For example, three entries with one busy: two deletions are attempted and 1 is returned.
        return names.count { busy.contains(it) }
    }

    private fun busyDirs(): Set<String> =
        active().map { dirs.workspace(it).name }.toSet()
}
