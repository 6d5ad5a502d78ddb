/*
 * Keeps temporal facts as a pretty-printed JSON list in one file; load and save synchronize on the
 * instance, and each save rewrites the whole list through a sibling .tmp file.
 */
package com.dradedex.agent.core.memory

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileTemporalFactPersistence(private val file: File) : TemporalFactPersistence {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    @Synchronized
    override fun load(): List<TemporalFact> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        // A missing or empty file yields an empty list; a malformed one throws.
        return json.decodeFromString<List<TemporalFact>>(file.readText())
    }

    @Synchronized
    override fun save(facts: List<TemporalFact>) {
        file.parentFile?.mkdirs()
        val tmpFile = File(file.parentFile, file.name + ".tmp")
        tmpFile.writeText(json.encodeToString(facts))
        // renameTo signals failure by returning false, so the fallback copies the text into the
        // target and deletes the temp file.
        if (!tmpFile.renameTo(file)) {
            file.writeText(tmpFile.readText())
            tmpFile.delete()
        }
    }
}
