/*
 * Keeps profile entries as one encrypted JSON list in a single file. read decrypts and decodes the
 * whole file, or returns an empty list when it is absent; write encodes, encrypts and syncs a
 * sibling .tmp file, then moves it over the target. Both methods lock the instance, so calls on
 * one backend run one at a time.
 */
package com.dradedex.agent.memory

import com.dradedex.agent.core.memory.ProfileBackend
import com.dradedex.agent.core.memory.ProfileEntry
import com.dradedex.agent.settings.KeyCipher
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Profile entries stored as KeyCipher-encrypted JSON, replaced atomically through a `.tmp` file.
 *
 * I/O is synchronous (ProfileBackend contract).
 */
class FileProfileBackend(
    private val file: File,
    private val cipher: KeyCipher,
) : ProfileBackend {
    private val codec = ListSerializer(ProfileEntry.serializer())

    @Synchronized
    override fun read(): List<ProfileEntry> {
        if (!file.exists()) return emptyList()
        // Decrypt and decode errors propagate to the caller; there is no fallback to an empty
        // list.
        val plain = cipher.decrypt(file.readBytes())
        return Json.decodeFromString(codec, plain.toString(Charsets.UTF_8))
    }

    @Synchronized
    override fun write(entries: List<ProfileEntry>) {
        file.parentFile.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        val plain = Json.encodeToString(codec, entries).toByteArray(Charsets.UTF_8)
        java.io.FileOutputStream(tmp).use { out ->
            out.write(cipher.encrypt(plain))
            // Synced before the move, so a failure at any earlier step leaves the previous file
            // untouched.
            out.fd.sync()
        }
        java.nio.file.Files.move(
            tmp.toPath(),
            file.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
