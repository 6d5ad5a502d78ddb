/*
 * Reads and writes the full task memory list as JSON in one file, each save replacing the file
 * through a sibling .tmp file.
 */
package com.dradedex.agent.core.memory

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileTaskMemoryPersistence(private val file: File) : TaskMemoryPersistence {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    override fun load(): List<TaskMemory> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return json.decodeFromString<List<TaskMemory>>(file.readText())
    }

    override fun save(memories: List<TaskMemory>) {
        file.parentFile?.mkdirs()
        val tmpFile = File(file.parentFile, file.name + ".tmp")
        tmpFile.writeText(json.encodeToString(memories))
        // renameTo returns false rather than throwing, so on failure the text is copied over the
        // target and the temp file is removed.
        if (!tmpFile.renameTo(file)) {
            file.writeText(tmpFile.readText())
            tmpFile.delete()
        }
    }
}
