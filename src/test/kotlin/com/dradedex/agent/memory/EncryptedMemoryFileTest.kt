package com.dradedex.agent.memory

import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.settings.KeyCipher
import java.io.File
import java.nio.file.Files
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Waits for settings.KeyCipher (models branch); rename to .kt when it is merged.
@RunWith(RobolectricTestRunner::class)
class EncryptedMemoryFileTest {
    /** AES-GCM with a fixed key: Robolectric has no Android keystore. */
    private class FixedKeyCipher : KeyCipher {
        private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
        override fun encrypt(plain: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
            return c.iv + c.doFinal(plain)
        }
        override fun decrypt(sealed: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
            return c.doFinal(sealed, 12, sealed.size - 12)
        }
    }

    private val dir: File = Files.createTempDirectory("enc").toFile()
    private var n = 0

    @Test
    fun memoriesAreStoredEncryptedAndABrokenFileIsMovedAside() {
        val cipher = FixedKeyCipher()
        val store = MemoryStore(EncryptedMemoryFile(dir, cipher) { 0L }, { 5L }, { "m${n++}" }, limit = 1,
            archivePersistence = EncryptedMemoryArchiveFile(dir, cipher))
        val src = MemorySource("user_said", "my sister is Ana", atMs = 5L)
        store.add(MemoryKind.fact, "Sister is called Ana", emptyList(), src).getOrThrow()
        store.add(MemoryKind.fact, "Works at the harbour", emptyList(), src).getOrThrow()
        val bin = File(dir, "memory/memory.bin")
        assertFalse(String(bin.readBytes(), Charsets.ISO_8859_1).contains("Ana"))

        val again = MemoryStore(EncryptedMemoryFile(dir, cipher) { 0L }, { 5L }, { "x" },
            archivePersistence = EncryptedMemoryArchiveFile(dir, cipher))
        assertEquals(listOf("Works at the harbour"), again.items.value.map { it.content })
        // The full store moved the older memory to the encrypted archive.
        assertEquals("Sister is called Ana", again.searchArchive("sister Ana").single().first.content)

        bin.writeBytes(ByteArray(40) { 7 })
        val file = EncryptedMemoryFile(dir, cipher) { 0L }
        assertTrue(file.load().isEmpty())
        assertEquals("memory.bin.broken-19700101000000".length, file.brokenNotice.value!!.length)
        assertFalse(bin.exists())
    }
}
