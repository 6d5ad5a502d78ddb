package com.dradedex.agent.core.memory

import java.io.File
import kotlin.jvm.Synchronized
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** File-based memory archive persistence: synchronized reads and writes, upsert
 * by id, and replacement through a temp file. Unknown keys are ignored when
 * decoding; an unreadable archive loads as empty. */
class FileMemoryArchivePersistence(private val file: File) : MemoryArchivePersistence {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * appendArchive calls loadArchive and saveArchive while holding this same monitor, which works
     * because the lock is reentrant.
     */
    @Synchronized
    override fun loadArchive(): List<MemoryItem> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            json.decodeFromString(
                ListSerializer(MemoryItem.serializer()),
                file.readText(),
            )
        } catch (_: Exception) {
            // An unreadable file reads as empty. The next append or save then replaces its
            // contents.
            emptyList()
        }
    }

    @Synchronized
    override fun appendArchive(items: List<MemoryItem>) {
        if (items.isEmpty()) return
        // An item whose id is already stored replaces it in place, and new ids go last.
        val current = loadArchive().associateBy { it.id }.toMutableMap()
        for (item in items) current[item.id] = item
        saveArchive(current.values.toList())
    }

    @Synchronized
    override fun saveArchive(items: List<MemoryItem>) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the archive, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(
            json.encodeToString(
                ListSerializer(MemoryItem.serializer()),
                items,
            ),
        )
        // Rename the temp file over the archive; if that fails, copy its
        // contents over and remove the temp file.
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    @Synchronized
    override fun clearArchive() {
        if (file.exists()) file.delete()
    }
}
