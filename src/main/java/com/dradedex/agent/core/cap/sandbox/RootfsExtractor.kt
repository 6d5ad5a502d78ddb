package com.dradedex.agent.core.cap.sandbox

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission

/**
 * Unpacks the rootfs tar (ustar / GNU long names / pax paths) into a fresh directory. Entries
 * that would land outside it (absolute names, `..`, writes through a symlink) make the whole
 * archive unsafe; device nodes and fifos are skipped.
 */
object RootfsExtractor {

    /** Deletes [dir] and everything below it without following symlinks. */
    fun deleteTree(dir: File) {
        val p = dir.toPath()
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            dir.setWritable(true)
            dir.listFiles()?.forEach { deleteTree(it) }
        }
        Files.deleteIfExists(p)
    }

    /** Extracts the tar on [input] into [dest], within [maxBytes] of content and [maxEntries]. */
    fun extractTar(input: InputStream, dest: File, maxBytes: Long, maxEntries: Int): ExtractReport {
        Files.createDirectories(dest.toPath())
        val root = dest.toPath().toAbsolutePath().normalize()
        var files = 0; var dirs = 0; var symlinks = 0; var hard = 0; var entries = 0; var bytes = 0L
        val skipped = mutableListOf<String>()
        var skippedTotal = 0
        var longName: String? = null
        var longLink: String? = null
        var paxPath: String? = null
        var paxLink: String? = null
        val header = ByteArray(512)
        while (true) {
            if (!readFully(input, header)) break
            if (header.all { it == 0.toByte() }) break
            val type = header[156].toInt().toChar()
            val size = octal(header, 124, 12)
            when (type) {
                'L' -> { longName = cString(readData(input, size)); continue }
                'K' -> { longLink = cString(readData(input, size)); continue }
                'x' -> {
                    val pax = pax(readData(input, size))
                    paxPath = pax["path"]; paxLink = pax["linkpath"]; continue
                }
                'g' -> { skipData(input, size); continue }
            }
            val prefix = cString(header.copyOfRange(345, 500))
            val base = cString(header.copyOfRange(0, 100))
            val name = paxPath ?: longName ?: if (prefix.isNotEmpty()) "$prefix/$base" else base
            val link = paxLink ?: longLink ?: cString(header.copyOfRange(157, 257))
            longName = null; longLink = null; paxPath = null; paxLink = null
            if (++entries > maxEntries) throw UnsafeArchiveException("more than $maxEntries entries")
            val mode = octal(header, 100, 8).toInt()
            val target = safeTarget(root, name)
            if (target == null) { skipData(input, size); continue } // the archive root itself
            noLinkOnTheWay(root, target, name)
            when (type) {
                '5' -> {
                    if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) { Files.deleteIfExists(target); Files.createDirectories(target) }
                    setMode(target, mode or 0b111_000_000)
                    dirs++
                    skipData(input, size)
                }
                '0', '\u0000', '7' -> {
                    bytes += size
                    if (bytes > maxBytes) throw UnsafeArchiveException("more than $maxBytes bytes")
                    Files.createDirectories(target.parent)
                    Files.deleteIfExists(target)
                    Files.newOutputStream(target).use { out -> copyN(input, out, size) }
                    skipPadding(input, size)
                    setMode(target, mode or 0b110_000_000)
                    files++
                }
                '2' -> {
                    Files.createDirectories(target.parent)
                    Files.deleteIfExists(target)
                    Files.createSymbolicLink(target, Path.of(link))
                    symlinks++
                    skipData(input, size)
                }
                '1' -> {
                    // Hard links become copies: the host may refuse link(2).
                    val from = safeTarget(root, link) ?: throw UnsafeArchiveException("bad link $link")
                    noLinkOnTheWay(root, from, link)
                    if (!Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS)) throw UnsafeArchiveException("bad link $link")
                    Files.createDirectories(target.parent)
                    Files.copy(from, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                    hard++
                    skipData(input, size)
                }
                else -> {
                    skippedTotal++
                    if (skipped.size < 20) skipped += name
                    skipData(input, size)
                }
            }
        }
        return ExtractReport(files, dirs, symlinks, hard, skipped, skippedTotal)
    }

    /** The host path of entry [name] below [root]; null for the root itself. */
    private fun safeTarget(root: Path, name: String): Path? {
        if (name.startsWith("/") || '\u0000' in name) throw UnsafeArchiveException("unsafe path $name")
        val parts = name.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.any { it == ".." }) throw UnsafeArchiveException("unsafe path $name")
        if (parts.isEmpty()) return null
        return parts.fold(root) { p, s -> p.resolve(s) }
    }

    /** An entry may not be written through a symlink an earlier entry made. */
    private fun noLinkOnTheWay(root: Path, target: Path, name: String) {
        var p = target.parent
        while (p != null && p != root) {
            if (Files.isSymbolicLink(p)) throw UnsafeArchiveException("path through a link: $name")
            p = p.parent
        }
    }

    private fun setMode(p: Path, mode: Int) {
        val bits = listOf(
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
        )
        runCatching { Files.setPosixFilePermissions(p, bits.filterIndexed { i, _ -> mode and (1 shl i) != 0 }.toSet()) }
    }

    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var n = 0
        while (n < buf.size) {
            val r = input.read(buf, n, buf.size - n)
            if (r < 0) { if (n == 0) return false; throw EOFException("truncated tar") }
            n += r
        }
        return true
    }

    private fun readData(input: InputStream, size: Long): ByteArray {
        if (size > 1 shl 20) throw UnsafeArchiveException("oversized header")
        val b = ByteArray(size.toInt())
        if (size > 0 && !readFully(input, b)) throw EOFException("truncated tar")
        skipPadding(input, size)
        return b
    }

    private fun skipData(input: InputStream, size: Long) {
        copyN(input, java.io.OutputStream.nullOutputStream(), size)
        skipPadding(input, size)
    }

    private fun skipPadding(input: InputStream, size: Long) {
        val pad = ((512 - size % 512) % 512).toInt()
        if (pad > 0) readFully(input, ByteArray(pad))
    }

    private fun copyN(input: InputStream, out: java.io.OutputStream, size: Long) {
        val buf = ByteArray(65536)
        var left = size
        while (left > 0) {
            val r = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (r < 0) throw EOFException("truncated tar")
            out.write(buf, 0, r)
            left -= r
        }
    }

    private fun octal(b: ByteArray, off: Int, len: Int): Long {
        var v = 0L
        for (i in off until off + len) {
            val c = b[i].toInt().toChar()
            if (c == '\u0000' || c == ' ') { if (v > 0) break else continue }
            if (c !in '0'..'7') throw IOException("bad tar header")
            v = v * 8 + (c - '0')
        }
        return v
    }

    private fun cString(b: ByteArray): String {
        val end = b.indexOf(0).let { if (it < 0) b.size else it }
        return String(b, 0, end, Charsets.UTF_8)
    }

    private fun pax(b: ByteArray): Map<String, String> {
        val out = HashMap<String, String>()
        var i = 0
        while (i < b.size) {
            val sp = (i until b.size).firstOrNull { b[it] == ' '.code.toByte() } ?: break
            val len = String(b, i, sp - i, Charsets.UTF_8).toIntOrNull() ?: break
            val rec = String(b, sp + 1, len - (sp - i) - 2, Charsets.UTF_8)
            val eq = rec.indexOf('=')
            if (eq > 0) out[rec.substring(0, eq)] = rec.substring(eq + 1)
            i += len
        }
        return out
    }
}
