/*
 * Builds and splits text in which each (path, size) attachment sits on its own line after the
 * visible body. compose joins the non-empty body and the rendered lines with newlines, parse
 * separates them again, and words returns only the body.
 */
package com.dradedex.agent.core.agent

/**
 * 附件行格式的唯一定义：每个附件占一行。
 */
object AttachmentLines {
    private const val PREFIX = ""

    /** 整行即一个附件行。 */
    private val LINE = Regex("")

    /** 渲染一个附件行（无换行）。 */
    fun line(path: String, size: String): String = "$PREFIX$path($size)"

    /** 可见正文 + 附件行 → 合成串（附件行各占一行接正文之后；空正文省略）。 */
    fun compose(text: String, files: List<Pair<String, String>>): String =
        (listOfNotNull(text.takeIf { it.isNotEmpty() })
            + files.map { line(it.first, it.second) }).joinToString("\n")

    data class Parsed(val files: List<Pair<String, String>>, val words: String)

    /** 拆出附件行 → (附件, 可见正文)；无附件行 = 纯文本。 */
    fun parse(text: String): Parsed {
        val files = mutableListOf<Pair<String, String>>()
        val kept = mutableListOf<String>()
        for (line in text.lines()) {
            // Lines are trimmed before matching, so indented attachment lines still count; group 1
            // becomes the path and group 2 the size.
            val m = LINE.matchEntire(line.trim())
            if (m != null) files.add(m.groupValues[1] to m.groupValues[2])
            else kept.add(line)
        }
        // With no attachment lines the whole text comes back trimmed; otherwise the remaining
        // lines are rejoined and trimmed.
        if (files.isEmpty()) return Parsed(emptyList(), text.trim())
        return Parsed(files, kept.joinToString("\n").trim())
    }

    /** 只取可见正文；无附件行时原样返回。 */
    fun words(text: String): String = parse(text).run { if (files.isNotEmpty()) words else text }
}
