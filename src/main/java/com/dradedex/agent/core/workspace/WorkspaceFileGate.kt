package com.dradedex.agent.core.workspace

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission

/**
 * The one way the app touches files below a sandbox root (rootfs, workspaces). A path is given
 * as a [File] root plus a relative name; no step of it may be `..`, and no directory on the way
 * may be a symlink, so a link the guest planted never leads the app outside the root.
 */
class WorkspaceFileGate {

    /** An open file for reading by offset. */
    class ReadHandle internal constructor(private val raf: RandomAccessFile) : Closeable {
        val size: Long get() = raf.length()

        fun read(offset: Long, length: Int): ByteArray {
            raf.seek(offset)
            val buf = ByteArray(length)
            var n = 0
            while (n < length) {
                val r = raf.read(buf, n, length - n)
                if (r < 0) break
                n += r
            }
            return if (n == length) buf else buf.copyOf(n)
        }

        override fun close() = raf.close()
    }

    /** Creates (or replaces) the symlink [rel] under [root] pointing at [target]. */
    fun symlink(root: File, rel: String, target: String) {
        val p = resolve(root, rel, createDirs = true)
        Files.deleteIfExists(p)
        Files.createSymbolicLink(p, Path.of(target))
    }

    /** Writes [bytes] as [rel] under [root] through a temp file and an atomic rename, with [mode]. */
    fun replace(root: File, rel: String, bytes: ByteArray, mode: Int) =
        replace(root, rel, bytes.inputStream(), mode)

    /** Like [replace] with bytes, reading them from [input]; returns the bytes written. */
    fun replace(root: File, rel: String, input: InputStream, mode: Int = 420): Long {
        val p = resolve(root, rel, createDirs = true)
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            throw SandboxError("is_a_directory", "$rel is a directory.", true)
        }
        val tmp = Files.createTempFile(p.parent, ".gate-", ".tmp")
        try {
            val n = Files.newOutputStream(tmp).use { input.copyTo(it) }
            runCatching { Files.setPosixFilePermissions(tmp, permissions(mode)) }
            Files.move(tmp, p, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            return n
        } finally {
            Files.deleteIfExists(tmp)
        }
    }

    /** Opens [rel] under [root] for reading; the file itself must not be a symlink. */
    fun openRead(root: File, rel: String): ReadHandle {
        val p = resolve(root, rel, createDirs = false)
        if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            throw SandboxError("file_not_found", "$rel is not a regular file.", true)
        }
        return ReadHandle(RandomAccessFile(p.toFile(), "r"))
    }

    /**
     * Deletes [name] (one path step) in [parent] and all below it; symlinks are removed, never
     * followed. A missing entry is fine.
     */
    fun deleteTree(parent: File, name: String) {
        val p = resolve(parent, name, createDirs = false)
        deleteNoFollow(p)
    }

    /** The host path of [rel] below [root], checked as described on the class. */
    fun resolve(root: File, rel: String, createDirs: Boolean): Path {
        val parts = rel.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty() || parts.any { it == ".." || '\u0000' in it }) {
            throw SandboxError("path_outside_workspace", "$rel leaves its root.", true)
        }
        var dir = root.toPath()
        if (createDirs) Files.createDirectories(dir)
        for (seg in parts.dropLast(1)) {
            dir = dir.resolve(seg)
            if (Files.isSymbolicLink(dir)) {
                throw SandboxError("path_outside_workspace", "$rel passes through a link.", true)
            }
            if (createDirs && !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(dir)
        }
        return dir.resolve(parts.last())
    }

    private fun deleteNoFollow(p: Path) {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            // Make the directory writable first: a guest may have left it read-only.
            p.toFile().setWritable(true)
            Files.newDirectoryStream(p).use { ds -> ds.forEach { deleteNoFollow(it) } }
        }
        Files.deleteIfExists(p)
    }

    private fun permissions(mode: Int): Set<PosixFilePermission> {
        val all = listOf(
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
        )
        return all.filterIndexed { i, _ -> mode and (1 shl i) != 0 }.toSet()
    }
}
