package com.dradedex.agent.task

import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** A small durable map (package key to the audio mode it had), so a restart can undo a mute. */
interface MarkerStore {
    /** The stored map, or null when nothing is stored. */
    fun load(): Map<String, String>?
    fun save(markers: Map<String, String>)
    fun clear()
}

/** A [MarkerStore] in one JSON file; an unreadable file reads as nothing stored. */
class FileMarkerStore(private val file: File) : MarkerStore {
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    @Synchronized
    override fun load(): Map<String, String>? = file.takeIf { it.isFile }
        ?.let { runCatching { Json.decodeFromString(serializer, it.readText()) }.getOrNull() }

    @Synchronized
    override fun save(markers: Map<String, String>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(Json.encodeToString(serializer, markers))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    @Synchronized
    override fun clear() { file.delete() }
}
