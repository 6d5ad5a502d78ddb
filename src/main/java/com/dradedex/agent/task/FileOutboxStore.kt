package com.dradedex.agent.task

import com.dradedex.agent.core.run.OutboxRecord
import com.dradedex.agent.core.run.OutboxStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The outbox's records persisted as a JSON list, rewritten through a temp file on every put, so
 * a record written before a send is still there after the process dies. An unreadable file is
 * kept as a ".corrupt" copy and the store starts empty.
 */
class FileOutboxStore(private val file: File) : OutboxStore {
    private val records = linkedMapOf<String, OutboxRecord>()

    init {
        if (file.isFile) {
            runCatching { json.decodeFromString(LIST, file.readText()) }
                .onSuccess { list -> list.forEach { records[it.delivery.id] = it } }
                .onFailure { file.copyTo(File(file.parentFile, file.name + ".corrupt"), overwrite = true) }
        }
    }

    @Synchronized override fun put(record: OutboxRecord) { records[record.delivery.id] = record; persist() }

    @Synchronized override fun get(id: String): OutboxRecord? = records[id]

    @Synchronized override fun all(): List<OutboxRecord> = records.values.toList()

    private fun persist() {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use {
            it.write(json.encodeToString(LIST, records.values.toList()).toByteArray())
            it.fd.sync()
        }
        check(tmp.renameTo(file)) { "outbox store rename failed" }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val LIST = ListSerializer(OutboxRecord.serializer())
    }
}
