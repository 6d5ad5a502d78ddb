package com.dradedex.agent.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Whether new runs start autonomous (no confirmation gate), kept in [file]. */
class ApprovalStore(private val file: File) {
    @Serializable
    private data class Saved(val autonomous: Boolean = false)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val _autonomous = MutableStateFlow(
        runCatching { json.decodeFromString(Saved.serializer(), file.readText()).autonomous }.getOrDefault(false),
    )
    val autonomous: StateFlow<Boolean> = _autonomous.asStateFlow()

    @Synchronized
    fun set(autonomous: Boolean) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(Saved.serializer(), Saved(autonomous)))
        _autonomous.value = autonomous
    }
}

/** The setting's switch as the settings screen flips it. */
class ApprovalControl(private val store: ApprovalStore) {
    fun setAutonomous(autonomous: Boolean) = store.set(autonomous)
}
