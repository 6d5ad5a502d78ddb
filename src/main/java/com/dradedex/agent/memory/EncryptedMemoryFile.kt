package com.dradedex.agent.memory

import android.security.keystore.UserNotAuthenticatedException
import com.dradedex.agent.core.memory.MemoryItem
import com.dradedex.agent.core.memory.MemoryPersistence
import com.dradedex.agent.settings.KeyCipher
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStoreException
import java.security.ProviderException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * On-device memory file encrypted at rest with a KeyCipher. An undecodable ciphertext is MOVED
 * ASIDE (memory.bin.broken-<timestamp>[-<n>], never overwritten) and reported once through
 * [brokenNotice], leaving the live path empty so the next successful save starts a fresh file.
 * Authentication and keystore failures are rethrown to the caller instead.
 *
 * RAW persistence only: serialize + encrypt + atomic durable replace (tmp → fd.sync → move).
 * wipe() clears everything in memory/.
 */
class EncryptedMemoryFile(
    dir: File,
    private val cipher: KeyCipher,
    private val clock: () -> Long,
) : MemoryPersistence {
    private val memDir = File(dir, "memory")
    private val file = File(memDir, FILE)
    private val tmp = File(memDir, "$FILE.tmp")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(MemoryItem.serializer())

    /**
     * Null means no broken file has been set aside. Only moveAside sets it, and only wipe clears
     * it, so the last name stays visible until then.
     */
    private val _brokenNotice = MutableStateFlow<String?>(null)
    val brokenNotice: StateFlow<String?> = _brokenNotice.asStateFlow()

    @Synchronized
    override fun load(): List<MemoryItem> {
        if (!file.exists()) return emptyList()
        val bytes = file.readBytes()
        return try {
            val plain = cipher.decrypt(bytes).toString(Charsets.UTF_8)
            json.decodeFromString(serializer, plain)
        } catch (e: Exception) {
            when (e) {
                // Runtime key conditions — the caller must handle them, not evict data.
                is UserNotAuthenticatedException,
                is KeyStoreException,
                is ProviderException, -> throw e

                else -> {
                    // If this move throws, that exception leaves load from inside the catch and no
                    // empty list is returned.
                    moveAside()
                    emptyList()
                }
            }
        }
    }

    /**
     * Durable replace: write the complete new envelope to `memory.bin.tmp`, fsync it, then
     * atomic-move it over `memory.bin`. If encrypt/write/sync fails the previous memory.bin is
     * untouched. Throws on failure.
     */
    @Synchronized
    override fun save(items: List<MemoryItem>) {
        memDir.mkdirs()
        val plain = json.encodeToString(serializer, items).toByteArray(Charsets.UTF_8)
        val envelope = cipher.encrypt(plain) // may throw — live file untouched
        FileOutputStream(tmp).use { out ->
            out.write(envelope)
            out.fd.sync() // tmp is durable BEFORE it replaces the live file
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    @Synchronized
    fun wipe() {
        // listFiles returns null when the directory is missing. Deletion is not recursive, so a
        // non-empty subdirectory would survive.
        memDir.listFiles()?.forEach { it.delete() }
        _brokenNotice.value = null
    }

    /** Move the undecodable ciphertext aside (never overwrite) and raise the one-shot notice. */
    private fun moveAside() {
        // clock() is read as epoch milliseconds and formatted at one-second resolution in the
        // default time zone. Two failures within the same second get the same stamp.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(clock())
        var aside = File(memDir, "$FILE.broken-$stamp")
        var n = 1
        // The first free name wins: memory.bin.broken-<stamp>, then -<stamp>-1, -<stamp>-2, and so
        // on.
        while (aside.exists()) aside = File(memDir, "$FILE.broken-$stamp-${n++}")
        // REPLACE_EXISTING is not given, so an earlier broken copy is never overwritten. The loop
        // above has already picked a name that does not exist.
        Files.move(file.toPath(), aside.toPath(), StandardCopyOption.ATOMIC_MOVE)
        _brokenNotice.value = aside.name
    }

    private companion object {
        const val FILE = "memory.bin"
    }
}
