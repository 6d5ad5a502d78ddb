/*
 * Keeps task memories as one pretty-printed JSON list in a file, each write replacing the whole
 * file through a sibling .tmp file; all three methods synchronize on the instance, so
 * appendArchive can call loadArchive without interleaving.
 */
package com.dradedex.agent.core.memory

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileTaskMemoryArchivePersistence(private val file: File) : TaskMemoryArchivePersistence {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    @Synchronized
    override fun loadArchive(): List<TaskMemory> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            json.decodeFromString<List<TaskMemory>>(file.readText())
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Synchronized
    override fun appendArchive(memories: List<TaskMemory>) {
        if (memories.isEmpty()) return
        val existing = loadArchive().associateBy { it.id }
        // The right-hand map wins on shared ids: stored {a, b} plus incoming {b, c} gives a, the
        // incoming b, and c.
        val merged = (existing + memories.associateBy { it.id }).values.toList()
        file.parentFile?.mkdirs()
        
        val tmpFile = File(file.parentFile, file.name + ".tmp")
        tmpFile.writeText(json.encodeToString(merged))
        if (!tmpFile.renameTo(file)) {
            file.writeText(tmpFile.readText())
            tmpFile.delete()
        }
    }

    @Synchronized
    override fun clearArchive() {
        if (file.exists()) file.delete()
    }
}
