package com.dradedex.agent.memory

import android.security.keystore.UserNotAuthenticatedException
import com.dradedex.agent.core.memory.MemoryArchivePersistence
import com.dradedex.agent.core.memory.MemoryItem
import com.dradedex.agent.settings.KeyCipher
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStoreException
import java.security.ProviderException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * On-device retired-memory archive encrypted at rest with a KeyCipher, kept separate from the
 * live memory file.
 */
class EncryptedMemoryArchiveFile(
    dir: File,
    private val cipher: KeyCipher,
) : MemoryArchivePersistence {
    private val memDir = File(dir, "memory")
    private val file = File(memDir, FILE)
    private val tmp = File(memDir, "$FILE.tmp")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(MemoryItem.serializer())

    @Synchronized
    override fun loadArchive(): List<MemoryItem> {
        if (!file.exists()) return emptyList()
        val bytes = file.readBytes()
        return try {
            val plain = cipher.decrypt(bytes).toString(Charsets.UTF_8)
            json.decodeFromString(serializer, plain)
        } catch (e: Exception) {
            // Key and authentication errors are rethrown so they are not mistaken for an empty
            // archive. Unlike the live memory file, an undecodable archive is not moved aside; it
            // stays in place until the next save replaces it.
            when (e) {
                is UserNotAuthenticatedException,
                is KeyStoreException,
                is ProviderException, -> throw e
                // An undecodable archive is treated as empty.
                else -> emptyList()
            }
        }
    }

    @Synchronized
    override fun appendArchive(items: List<MemoryItem>) {
        if (items.isEmpty()) return
        // A load failure, key errors included, propagates here, so the save below never writes
        // only the new items over an archive that could not be read.
        val existing = loadArchive()
        // Insertion order is kept, and a refreshed id keeps its old position: existing [a, b] plus
        // items [b', c] gives [a, b', c].
        val byId = LinkedHashMap<String, MemoryItem>()
        for (m in existing) byId[m.id] = m
        for (m in items) byId[m.id] = m // re-archiving the same id refreshes it
        saveArchive(byId.values.toList())
    }

    @Synchronized
    override fun saveArchive(items: List<MemoryItem>) {
        memDir.mkdirs()
        val plainBytes = json.encodeToString(serializer, items).toByteArray(Charsets.UTF_8)
        val cipherBytes = cipher.encrypt(plainBytes)
        FileOutputStream(tmp).use {
            it.write(cipherBytes)
            // tmp must be durable before the move, or a crash could leave a truncated archive in
            // place of the old one.
            it.fd.sync()
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    @Synchronized
    override fun clearArchive() {
        // The temp file is removed too, so no partial write from an interrupted save is left
        // behind.
        if (tmp.exists()) tmp.delete()
        if (file.exists()) file.delete()
    }

    private companion object {
        const val FILE = "memory_archive.bin"
    }
}
