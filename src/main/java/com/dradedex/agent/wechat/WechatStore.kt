/*
 * Keeps a WeChat channel's account and working state under one directory: the account as
 * cipher-encrypted JSON and everything else as a single plain JSON state file. Both are loaded
 * once when the store is built and then served from memory. Each state change replaces the
 * in-memory state with a copy and rewrites the whole file through a temp-file-and-rename write.
 * Public methods lock on the instance, so calls are serialized. Inbound messages are journaled
 * before they run and removed by acknowledge.
 */
package com.dradedex.agent.wechat

import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.wechat.WechatAccount
import com.dradedex.agent.settings.KeyCipher
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Durable WeChat state. Credentials are encrypted at rest. The update cursor, context tokens,
 * thread ids and pending inbound work are kept together in one state file.
 */
class WechatStore(
    private val dir: File,
    private val cipher: KeyCipher
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val credentials = File(dir, "account.enc")
    private val stateFile = File(dir, "state.json")
    /**
     * These initializers call readState and readAccount, which use json and the file paths, so
     * those must be declared above them.
     */
    private var state = readState()
    @Volatile private var account: WechatAccount? = readAccount()

    @Synchronized fun account(): WechatAccount? = account

    @Synchronized fun saveAccount(value: WechatAccount) {
        // The file is written before the field is set, so if the write throws, the in-memory
        // account stays unchanged.
        writeAtomic(credentials, cipher.encrypt(json.encodeToString(WechatAccount.serializer(), value).toByteArray()))
        account = value
    }

    @Synchronized fun clear() {
        account = null
        credentials.delete()
        state = WechatState()
        saveState()
    }

    @Synchronized fun enabled(): Boolean = state.enabled
    @Synchronized fun setEnabled(value: Boolean) {
        state = state.copy(enabled = value)
        saveState()
    }

    @Synchronized fun cursor(): String? = state.cursor
    @Synchronized fun saveCursor(value: String) {
        state = state.copy(cursor = value)
        saveState()
    }

    @Synchronized fun contextToken(peerId: String): String? = state.contextTokens[peerId]
    @Synchronized fun rememberContext(peerId: String, token: String?) {
        // A null or blank token never replaces a stored one, and an unchanged token skips the disk
        // write.
        if (token.isNullOrBlank() || state.contextTokens[peerId] == token) return
        state = state.copy(contextTokens = state.contextTokens + (peerId to token))
        saveState()
    }

    @Synchronized fun peer(peerId: String): ChannelPeer {
        // A peer gets its thread id on first lookup, which is saved and reused after restart,
        // giving a stable "wechat-" plus UUID id.
        val thread = state.threads[peerId] ?: ("wechat-" + UUID.randomUUID()).also {
            state = state.copy(threads = state.threads + (peerId to it))
            saveState()
        }
        return ChannelPeer("wechat", peerId, thread)
    }

    /** Persist inbound work before it can run; returns false for an already-seen message id. */
    fun journal(messageId: String, peer: ChannelPeer, text: String): Boolean = synchronized(this) {
        // Duplicates are detected only among messages still pending, so an acknowledged id can be
        // journaled again.
        if (state.pending.any { it.messageId == messageId }) return false
        state = state.copy(pending = state.pending + PendingWechatMessage(messageId, peer, text))
        saveState()
        return true
    }

    @Synchronized fun pending(): List<PendingWechatMessage> = state.pending
    @Synchronized fun acknowledge(messageId: String) {
        if (state.pending.none { it.messageId == messageId }) return
        state = state.copy(pending = state.pending.filter { it.messageId != messageId })
        saveState()
    }

    /**
     * A missing or unparseable file yields an empty state with no cursor, tokens, threads or
     * pending work.
     */
    private fun readState(): WechatState =
        if (stateFile.isFile) runCatching { json.decodeFromString(WechatState.serializer(), stateFile.readText()) }
            .getOrDefault(WechatState()) else WechatState()

    private fun readAccount(): WechatAccount? = if (credentials.isFile) {
        // A failed decrypt or decode gives null, the same as having no account.
        runCatching { json.decodeFromString(WechatAccount.serializer(), cipher.decrypt(credentials.readBytes()).decodeToString()) }
            .getOrNull()
    } else null

    private fun saveState() = writeAtomic(stateFile, json.encodeToString(WechatState.serializer(), state).toByteArray())

    private fun writeAtomic(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        // Syncing before the rename means the target is only ever replaced by a fully written
        // file.
        FileOutputStream(tmp).use { it.write(bytes); it.fd.sync() }
        // If the rename fails, the target is deleted and the rename retried once; a second failure
        // throws IllegalStateException.
        if (!tmp.renameTo(file)) { file.delete(); check(tmp.renameTo(file)) { "WeChat state rename failed" } }
    }
}
