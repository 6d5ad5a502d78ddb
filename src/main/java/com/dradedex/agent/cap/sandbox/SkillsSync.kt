package com.dradedex.agent.cap.sandbox

import com.dradedex.agent.core.knowledge.GuideCatalog
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mirrors the user's skill folders into the sandbox (seen there as /opt/hana/skills), and writes
 * the bundled guides' scripts there as kind/name/scripts/file: new and
 * changed files are copied, files and folders gone from the source are removed. Symlinks in the
 * source are skipped. Stops between skills once [isReady] turns false. It takes no tree lock
 * itself: the installer runs it under its exclusive hold.
 */
object SkillsSync {
    suspend fun sync(dirs: SandboxDirs, isReady: () -> Boolean = { true }) {
        withContext(Dispatchers.IO) {
            val src = dirs.userSkills
            val dst = dirs.skills
            dst.mkdirs()
            val bundled = GuideCatalog.loadBundled().runnableScripts()
            val wanted = src.listFiles().orEmpty().filter { plainDir(it) }.map { it.name }.toSet()
            for (old in dst.listFiles().orEmpty()) {
                if (old.name !in wanted && bundled.none { it.startsWith(old.name + "/") }) dirs.gate.deleteTree(dst, old.name)
            }
            for (name in wanted.sorted()) {
                if (!isReady()) return@withContext
                mirror(dirs, File(src, name), dst, name)
            }
            for (path in bundled) {
                GuideCatalog::class.java.getResourceAsStream("/guides/$path")?.use { dirs.gate.replace(dst, path, it, 493) }
            }
        }
    }

    private fun plainDir(f: File) = f.isDirectory && !Files.isSymbolicLink(f.toPath())

    /** Mirrors folder [from] to [rel] below [root]. */
    private fun mirror(dirs: SandboxDirs, from: File, root: File, rel: String) {
        val to = File(root, rel)
        if (Files.isSymbolicLink(to.toPath()) || (to.exists() && !to.isDirectory)) dirs.gate.deleteTree(root, rel)
        to.mkdirs()
        val children = from.listFiles().orEmpty().filter { !Files.isSymbolicLink(it.toPath()) }
        val names = children.map { it.name }.toSet()
        for (old in to.listFiles().orEmpty()) {
            if (old.name !in names) dirs.gate.deleteTree(to, old.name)
        }
        for (c in children) {
            val childRel = "$rel/${c.name}"
            if (c.isDirectory) {
                mirror(dirs, c, root, childRel)
            } else if (c.isFile) {
                val target = File(root, childRel)
                if (!target.isFile || target.length() != c.length() || target.lastModified() < c.lastModified()) {
                    // rwxr-xr-x, so a script runs as it is.
                    c.inputStream().use { dirs.gate.replace(root, childRel, it, 493) }
                }
            }
        }
    }
}
