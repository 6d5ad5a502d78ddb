package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.workspace.SandboxError
import com.dradedex.agent.core.workspace.SandboxPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/** Gate rules for the share_file tool. */
object ShareRules {
    const val MAX_BYTES = 100L * 1024 * 1024

    const val NAME_MAX_BYTES = 240

    private val REFUSED_TYPES = setOf("apk", "apks", "xapk", "aab")

    /** Gate check; returns the real file and the fitted name, else throws with the reason. */
    fun check(
        sandbox: SandboxPort,
        workspace: String,
        path: String,
        name: String?,
    ): Pair<File, String> {
        val sandboxPath =
            SandboxPaths.normalize(path)?.takeIf { p -> SandboxPaths.isWritable(p) }
                ?: throw SandboxError(
                    "path_outside_workspace",
                    "Only files inside /workspace can be shared.",
                    true,
                )
        // hostPath resolves symlinks: a link out of the workspace must not leak a file during export.
        val file =
            sandbox.hostPath(workspace, sandboxPath, true)
                ?: throw SandboxError(
                    "path_outside_workspace",
                    "Only files inside /workspace can be shared; links that lead outside are refused.",
                    true,
                )
        // The save name, trimmed, or else the file's own name.
        val saveName = name?.trim() ?: file.name
        if (!plainName(saveName)) {
            throw SandboxError(
                "invalid_arguments",
                "name: must be a plain file name without control characters",
                true,
            )
        }
        val fitted = fitName(saveName)
        if (refusedType(fitted) || refusedType(file.name)) {
            throw SandboxError(
                "share_refused_type",
                "App installation packages (.apk, .apks, .xapk, .aab) cannot be shared.",
                false,
            )
        }
        val nio = file.toPath()
        if (!Files.exists(nio, LinkOption.NOFOLLOW_LINKS)) {
            throw SandboxError("file_not_found", "$sandboxPath does not exist.", true)
        }
        if (!Files.isRegularFile(nio, LinkOption.NOFOLLOW_LINKS)) {
            throw SandboxError("not_a_file", "$sandboxPath is not a regular file.", true)
        }
        val size = Files.size(nio)
        if (size > MAX_BYTES) {
            throw SandboxError(
                "file_too_large",
                "$sandboxPath is ${size shr 20} MB; at most 100 MB can be shared.",
                true,
            )
        }
        return file to fitted
    }

    /** A saveable leaf name: no path, no hidden or direction-masking character. */
    fun plainName(name: String): Boolean =
        name.isNotEmpty() &&
            '/' !in name &&
            '\\' !in name &&
            name != "." &&
            name != ".." &&
            name.codePoints().noneMatch(::hiddenChar)

    /** An installation package by extension; casing tricks must not slip past. */
    fun refusedType(name: String): Boolean =
        name.substringAfterLast('.', "").trim().lowercase() in REFUSED_TYPES

    private fun String.utf8Size(): Int = encodeToByteArray().size

    private fun String.codePointCount(): Int = codePointCount(0, length)

    /** Clamp a name to a size cap while keeping a short extension intact. */
    fun fitName(
        name: String,
        maxBytes: Int = NAME_MAX_BYTES,
        maxChars: Int = Int.MAX_VALUE,
    ): String {
        if (name.utf8Size() <= maxBytes && name.codePointCount() <= maxChars) return name
        val dot = name.lastIndexOf('.')
        val ext = if (dot > 0) name.substring(dot) else ""
        val keepExt = ext.isNotEmpty() && ext.utf8Size() <= 32 && ext.codePointCount() < maxChars
        val base = if (keepExt) name.substring(0, dot) else name
        val baseBytes = maxBytes - if (keepExt) ext.utf8Size() else 0
        // Keep spending against the chars still unspent rather than the absolute cap; otherwise appending the extra re-exceeds the limit we just fitted.
        val baseChars = if (maxChars == Int.MAX_VALUE) maxChars else maxChars - if (keepExt) ext.codePointCount() else 0
        return buildString {
            var used = 0
            var count = 0
            var i = 0
            while (i < base.length && count < baseChars) {
                val cp = base.codePointAt(i)
                val cpLen = Character.charCount(cp)
                val at = String(Character.toChars(cp)).utf8Size()
                if (used + at > baseBytes) break
                appendCodePoint(cp)
                used += at
                count++
                i += cpLen
            }
        } + (if (keepExt) ext else "")
    }

    fun hiddenChar(cp: Int): Boolean =
        Character.isISOControl(cp) ||
            Character.getType(cp) == Character.FORMAT.toInt() ||
            cp == 0x2028 ||
            cp == 0x2029
}
