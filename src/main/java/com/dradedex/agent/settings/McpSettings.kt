package com.dradedex.agent.settings

import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Computer access over the network: whether it is on, and the bearer token callers must send,
 * kept encrypted by [cipher] in [dir].
 */
class McpSettings(private val dir: File, private val cipher: KeyCipher) {
    private val flagFile = File(dir, "mcp-enabled")
    private val tokenFile = File(dir, "mcp-token.enc")

    private val _enabled = MutableStateFlow(flagFile.isFile)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    @Synchronized
    fun setEnabled(on: Boolean) {
        if (on) {
            dir.mkdirs()
            flagFile.writeText("1")
        } else {
            flagFile.delete()
        }
        _enabled.value = on
    }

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
