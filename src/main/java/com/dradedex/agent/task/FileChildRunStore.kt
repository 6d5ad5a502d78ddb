/*
 * Keeps child run records in an insertion-ordered map that mirrors a JSON file. The constructor
 * reads the file once, and each save rewrites the whole list through a temp file followed by a
 * rename. Reads come from memory only.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.child.ChildPhase
import com.dradedex.agent.core.child.ChildRecord
import com.dradedex.agent.core.child.ChildRunStore
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Small durable child-run store persisted as a JSON list. Records still marked
 * Running on load are restored as Unknown; an unreadable file is kept as a ".corrupt" copy.
 */
class FileChildRunStore(private val file: File) : ChildRunStore {
    private val records = linkedMapOf<String, ChildRecord>()
    init {
        if (file.isFile) {
            // A parse failure is captured as a Result instead of being thrown out of the
            // constructor.
            val decoded = runCatching { Json.decodeFromString<List<ChildRecord>>(file.readText()) }
            if (decoded.isSuccess) decoded.getOrThrow().forEach {
                val restored = if (it.phase == ChildPhase.Running) it.copy(phase = ChildPhase.Unknown) else it
                records[restored.id] = restored
            }.also { if (decoded.getOrThrow().any { r -> r.phase == ChildPhase.Running }) persist() }
            if (decoded.isFailure) file.copyTo(File(file.parentFile, file.name + ".corrupt"), overwrite = true)
        }
    }
    @Synchronized override fun save(record: ChildRecord) { records[record.id]=record; persist() }
    @Synchronized override fun get(id: String): ChildRecord? = records[id]
    @Synchronized override fun all(): List<ChildRecord> = records.values.toList()
    private fun persist() {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use {
            val bytes = Json.encodeToString(records.values.toList()).toByteArray()
            // Syncing pushes the bytes to the device before the rename below makes them the live
            // file.
            it.write(bytes); it.fd.sync()
        }
        // renameTo reports failure as false; check turns that into an IllegalStateException, and
        // by then save has already updated the map.
        check(tmp.renameTo(file)) { "child run store rename failed" }
    }
}
