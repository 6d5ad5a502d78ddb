package com.dradedex.agent.settings

import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.StateFlow

/**
 * Computer access over the network: whether it is on, and the bearer token callers must send,
 * kept encrypted by [cipher] in [dir].
 */
class McpSettings(private val dir: File, private val cipher: KeyCipher) {
    private val flag = FileFlag(dir, "mcp-enabled")
    private val tokenFile = File(dir, "mcp-token.enc")
    val enabled: StateFlow<Boolean> = flag.on

    fun setEnabled(on: Boolean) = flag.set(on)

    /** The token; made and saved on first use. */
    @Synchronized
    fun token(): String {
        if (tokenFile.isFile) {
            runCatching { String(cipher.decrypt(tokenFile.readBytes()), Charsets.UTF_8) }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return regenerateToken()
    }

    /** Replaces the token: callers holding the old one are refused from now on. */
    @Synchronized
    fun regenerateToken(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        writeAtomic(tokenFile, cipher.encrypt(token.toByteArray(Charsets.UTF_8)))
        return token
    }
}

/** Writes [bytes] to a temporary file and renames it over [file]. */
internal fun writeAtomic(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    val tmp = File(file.parentFile, file.name + ".tmp")
    FileOutputStream(tmp).use { it.write(bytes); it.fd.sync() }
    if (!tmp.renameTo(file)) {
        file.delete()
        check(tmp.renameTo(file)) { "cannot write ${file.name}" }
    }
}
