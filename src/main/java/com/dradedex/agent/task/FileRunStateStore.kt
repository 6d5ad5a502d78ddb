package com.dradedex.agent.task

import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunPhase
import com.dradedex.agent.core.run.RunStore
import com.dradedex.agent.core.run.StoredRun
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Durable run rows persisted as a JSON list, rewritten through a temp file on every save. An
 * unreadable file is kept as a ".corrupt" copy and the store starts empty.
 */
class FileRunStateStore(private val file: File) : RunStore {
    private val rows = linkedMapOf<RunId, StoredRun>()

    init {
        if (file.isFile) {
            runCatching { json.decodeFromString(LIST, file.readText()) }
                .onSuccess { list -> list.forEach { rows[it.id] = it } }
                .onFailure { file.copyTo(File(file.parentFile, file.name + ".corrupt"), overwrite = true) }
        }
    }

    @Synchronized override fun save(run: StoredRun) { rows[run.id] = run; persist() }

    @Synchronized override fun get(id: RunId): StoredRun? = rows[id]

    @Synchronized override fun all(): List<StoredRun> = rows.values.toList()

    @Synchronized override fun interruptUnfinished(live: Set<RunId>): List<StoredRun> {
        val interrupted = rows.values.filter { it.phase == RunPhase.Running && it.id !in live }
            .map { it.copy(phase = RunPhase.Interrupted) }
        if (interrupted.isEmpty()) return emptyList()
        interrupted.forEach { rows[it.id] = it }
        persist()
        return interrupted
    }

    private fun persist() {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use {
            it.write(json.encodeToString(LIST, rows.values.toList()).toByteArray())
            it.fd.sync()
        }
        check(tmp.renameTo(file)) { "run state store rename failed" }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val LIST = ListSerializer(StoredRun.serializer())
    }
}
