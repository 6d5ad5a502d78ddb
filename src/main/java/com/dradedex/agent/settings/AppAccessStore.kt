package com.dradedex.agent.settings

import com.dradedex.agent.core.access.AppAccessState
import com.dradedex.agent.core.access.AppClassification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Which apps the agent may use, kept in the JSON [file]. A file that exists but cannot be read
 * leaves the store unavailable: nothing is changed until [reset], so a broken file never turns
 * into "everything allowed" by a partial write.
 */
class AppAccessStore(private val file: File) {
    @Serializable
    private data class Saved(
        val blocked: Set<String> = emptySet(),
        val shareAllowed: Set<String> = emptySet(),
        val classifications: Map<String, AppClassification> = emptyMap(),
    )

    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppAccessState> = _state.asStateFlow()

    private val uiHolders = AtomicInteger()

    /** The app access screen is open; the user is editing access. */
    val uiProtected: Boolean get() = uiHolders.get() > 0

    fun current(): AppAccessState = _state.value

    fun setBlocked(pkg: String, blocked: Boolean) = change { if (blocked) it.copy(blocked = it.blocked + pkg) else it.copy(blocked = it.blocked - pkg) }

    fun blockPackages(packages: Set<String>) = change { it.copy(blocked = it.blocked + packages) }

    fun setShareAllowed(pkg: String, allowed: Boolean) =
        change { if (allowed) it.copy(shareAllowed = it.shareAllowed + pkg) else it.copy(shareAllowed = it.shareAllowed - pkg) }

    /** Unblock every app. */
    fun allowAll() = change { it.copy(blocked = emptySet()) }

    /** Store [classifications] over the ones already kept. */
    fun classify(classifications: Map<String, AppClassification>) =
        change { it.copy(classifications = it.classifications + classifications) }

    /** Forget all access choices and classifications; also the way out of an unreadable file. */
    @Synchronized
    fun reset() {
        write(Saved())
        _state.value = AppAccessState(revision = _state.value.revision + 1)
    }

    /** Mark the access screen open until the returned holder is closed. */
    fun protectUi(): AutoCloseable {
        uiHolders.incrementAndGet()
        var open = true
        return AutoCloseable {
            synchronized(this) {
                if (open) {
                    open = false
                    uiHolders.decrementAndGet()
                }
            }
        }
    }

    @Synchronized
    private fun change(transform: (Saved) -> Saved) {
        val cur = _state.value
        check(cur.available) { "app access file is unreadable" }
        val next = transform(Saved(cur.blocked, cur.shareAllowed, cur.classifications))
        write(next)
        _state.value = AppAccessState(true, next.blocked, next.shareAllowed, next.classifications, cur.revision + 1)
    }

    private fun load(): AppAccessState {
        if (!file.exists()) return AppAccessState()
        val saved = runCatching { JSON.decodeFromString(Saved.serializer(), file.readText()) }.getOrNull()
            ?: return AppAccessState(available = false)
        return AppAccessState(true, saved.blocked, saved.shareAllowed, saved.classifications)
    }

    private fun write(saved: Saved) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSON.encodeToString(Saved.serializer(), saved))
        check(tmp.renameTo(file)) { "app access not saved" }
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
