package com.dradedex.agent.core.memory

import java.io.File

/**
 * The user-editable Markdown projection of memory (memory/MEMORY.md). Writes go through a `.tmp`
 * file beside it so a reader never sees half a file.
 */
class MarkdownMemoryFile(private val file: File) {

    /** The file's text, or null when it has not been written yet. */
    @Synchronized
    fun readOrNull(): String? = if (file.isFile) file.readText() else null

    @Synchronized
    fun write(text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }

    @Synchronized
    fun delete() {
        file.delete()
    }
}
