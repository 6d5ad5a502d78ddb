package com.dradedex.agent.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The user's memory switches. */
@Serializable
data class MemorySwitches(
    /** Memories are read into tasks. */
    val useMemory: Boolean = true,
    /** Hana saves what it learns about the user without being asked. */
    val autoRemember: Boolean = true,
    /** Hana turns repeated task routes into skills. */
    val learnSkills: Boolean = true,
)

/** [MemorySwitches] kept in a JSON [file]; an unreadable file reads as the defaults. */
open class MemorySettings(private val file: File) {
    private val _switches = MutableStateFlow(load())
    val switches: StateFlow<MemorySwitches> = _switches.asStateFlow()

    /** Apply [transform] and save the result. */
    fun update(transform: (MemorySwitches) -> MemorySwitches) {
        synchronized(this) {
            val next = transform(_switches.value)
            save(next)
            _switches.value = next
        }
    }

    private fun load(): MemorySwitches =
        runCatching { JSON.decodeFromString(MemorySwitches.serializer(), file.readText()) }.getOrDefault(MemorySwitches())

    private fun save(switches: MemorySwitches) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSON.encodeToString(MemorySwitches.serializer(), switches))
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
