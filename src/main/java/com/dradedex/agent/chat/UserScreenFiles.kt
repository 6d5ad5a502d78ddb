package com.dradedex.agent.chat

import android.content.Context
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.userscreen.CapturedScreen
import com.dradedex.agent.core.userscreen.UserScreen
import com.dradedex.agent.core.userscreen.UserScreenLine
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

/**
 * The screens users shared into a conversation, kept under `filesDir/user-screens/<conversation>/`:
 * each as `<id>.json` (app, time, text lines) and `<id>.jpg`. A screen reads back as blocked once
 * its app may no longer be shared; its image is then withheld.
 */
class UserScreenFiles(private val dir: File, private val canShare: (String) -> Boolean) {

    constructor(app: HanaApp) : this(File(app.filesDir, "user-screens"), { app.appAccess.current().canShare(it) })

    @Serializable
    private data class Stored(
        override val id: String,
        override val app: String,
        override val packageName: String? = null,
        override val takenAt: Long,
        override val lines: List<UserScreenLine> = emptyList(),
        @Transient override val blocked: Boolean = false,
    ) : UserScreen {
        override val png: ByteArray? get() = null
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** Saves [shot] into [conversationId]; the saved screen, whose id the message names. */
    suspend fun save(conversationId: String, shot: CapturedScreen): UserScreen = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val folder = folder(conversationId).apply { mkdirs() }
        val stored = Stored(
            id = id,
            app = shot.screen.app,
            packageName = shot.screen.packageName ?: shot.sourcePackages.firstOrNull(),
            takenAt = System.currentTimeMillis(),
            lines = shot.screen.lines,
        )
        File(folder, "$id.jpg").writeBytes(shot.jpeg)
        File(folder, "$id.json").writeText(json.encodeToString(Stored.serializer(), stored))
        stored
    }

    /** The screen [id] of [conversationId], or null when there is none. */
    suspend fun screen(conversationId: String, id: String): UserScreen? = withContext(Dispatchers.IO) {
        val file = File(folder(conversationId), "${safe(id)}.json").takeIf { it.isFile } ?: return@withContext null
        val stored = runCatching { json.decodeFromString(Stored.serializer(), file.readText()) }.getOrNull()
            ?: return@withContext null
        stored.copy(blocked = stored.packageName?.let { !canShare(it) } ?: false)
    }

    /** The image of the screen [id], or null when there is none or its app may no longer be shared. */
    suspend fun image(conversationId: String, id: String): ByteArray? {
        val screen = screen(conversationId, id) ?: return null
        if (screen.blocked) return null
        return withContext(Dispatchers.IO) {
            File(folder(conversationId), "${safe(id)}.jpg").takeIf { it.isFile }?.readBytes()
        }
    }

    private fun folder(conversationId: String) = File(dir, safe(conversationId))

    private fun safe(id: String) = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
}
