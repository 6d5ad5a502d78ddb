package com.dradedex.agent.ui

/**
 * Makes a reply that is still growing safe to parse as Markdown: an open code fence is closed and a
 * trailing half-typed marker (`*`, `_`, `` ` ``, `~`, `[`) is dropped, so the text does not flip
 * between styles while tokens arrive.
 */
object StreamingMarkdown {

    private val FENCE = Regex("^\\s{0,3}(```|~~~)", RegexOption.MULTILINE)

    fun preview(markdown: String): String {
        val fences = FENCE.findAll(markdown).toList()
        if (fences.size % 2 == 1) {
            // Inside an open fence everything is literal code: close it and leave the rest as is.
            val marker = fences.last().groupValues[1]
            return if (markdown.endsWith("\n")) markdown + marker else markdown + "\n" + marker
        }
        return markdown.trimEnd('*', '_', '`', '~', '[')
    }
}
