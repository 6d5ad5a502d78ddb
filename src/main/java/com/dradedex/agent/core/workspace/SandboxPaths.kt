package com.dradedex.agent.core.workspace

/** Paths as the sandbox guest sees them: everything the tools touch lives under [WORKSPACE]. */
object SandboxPaths {
    const val WORKSPACE = "/workspace"

    /**
     * The absolute, dot-free form of [path]; a relative path is taken from /workspace.
     * Null for an empty path, a NUL character, or `..` above the guest root.
     */
    fun normalize(path: String): String? {
        val p = path.trim()
        if (p.isEmpty() || '\u0000' in p) return null
        val full = if (p.startsWith("/")) p else "$WORKSPACE/$p"
        val parts = ArrayDeque<String>()
        for (seg in full.split('/')) {
            when (seg) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull() ?: return null
                else -> parts.addLast(seg)
            }
        }
        return "/" + parts.joinToString("/")
    }

    /** Whether the normalized [path] is /workspace itself or below it. */
    fun isWritable(path: String): Boolean = path == WORKSPACE || path.startsWith("$WORKSPACE/")

    /** The part of a normalized workspace [path] below /workspace ("" for the root). */
    fun relative(path: String): String = path.removePrefix(WORKSPACE).trimStart('/')
}
