/*
 * Picks a viewer kind from a MIME type and a file name, returning null when neither identifies a
 * supported format. Exact MIME types are tried first, then the file extension, then broad MIME
 * families as a last resort.
 */
package com.dradedex.agent.ui.viewer

object ViewerKinds {
    private val images = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "heif")
    private val texts = setOf(
        "txt", "text", "log", "csv", "tsv", "json", "jsonl", "ndjson", "xml", "yaml", "yml",
        "toml", "ini", "conf", "cfg", "properties", "env", "kt", "kts", "java", "py", "js",
        "mjs", "ts", "tsx", "jsx", "sh", "bash", "zsh", "c", "h", "cpp", "hpp", "cc", "go", "rs",
        "rb", "php", "swift", "sql", "css", "scss", "gradle", "diff", "patch", "srt", "vtt",
    )
    /**
     * "jpg" maps to image/jpeg, the same entry "jpeg" yields, and the bmp variant is added by
     * hand.
     */
    private val imageMimes = images.map { if (it == "jpg") "image/jpeg" else "image/$it" }.toSet() +
        "image/x-ms-bmp"
    private val textMimes = setOf(
        "application/json", "application/xml", "application/javascript", "application/x-javascript",
        "application/x-yaml", "application/yaml", "application/x-sh", "application/toml",
        "application/sql",
    )

    /** Decide a viewer from [mime] and/or the file [name]; unknown → null. */
    fun of(mime: String?, name: String): ViewerKind? {
        // Parameters and case are dropped, so "Text/HTML; charset=utf-8" becomes "text/html"; a
        // null mime becomes empty and matches no MIME branch.
        val m = mime?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            m == "text/html" || m == "application/xhtml+xml" -> ViewerKind.Html
            m == "text/markdown" || m == "text/x-markdown" -> ViewerKind.Markdown
            m == "application/pdf" -> ViewerKind.Pdf
            m in imageMimes -> ViewerKind.Image
            ext == "html" || ext == "htm" || ext == "xhtml" -> ViewerKind.Html
            ext == "md" || ext == "markdown" -> ViewerKind.Markdown
            ext == "pdf" -> ViewerKind.Pdf
            ext in images -> ViewerKind.Image
            ext in texts -> ViewerKind.Text
            // Checked before the text fallback, so an unlisted image type such as image/svg+xml
            // yields null instead of Text through its +xml suffix, unless its extension matched
            // above.
            m.startsWith("image/") -> null // unsupported image type, never shown as text
            m.startsWith("text/") || m in textMimes || m.endsWith("+json") || m.endsWith("+xml") -> ViewerKind.Text
            else -> null
        }
    }
}
