package com.dradedex.agent.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.dradedex.agent.core.device.CredentialKind
import com.dradedex.agent.core.device.DeviceCredential
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remote wake and unlock: whether it is allowed, and the lock-screen credential it unlocks with,
 * kept encrypted by [cipher]. The credential itself never leaves [credential].
 */
class DeviceAccessSettings(private val prefs: SharedPreferences, private val cipher: KeyCipher) {
    constructor(context: Context, cipher: KeyCipher) :
        this(context.getSharedPreferences("device_access", Context.MODE_PRIVATE), cipher)

    /** What the settings page shows: [kind] is null when no credential is saved. */
    data class Config(val enabled: Boolean, val kind: CredentialKind?, val blocked: Boolean)

    private val _config = MutableStateFlow(read())
    val config: StateFlow<Config> = _config.asStateFlow()

    fun setEnabled(on: Boolean) {
        check(prefs.edit().putBoolean(ENABLED, on).commit()) { "device access not saved" }
        _config.value = read()
    }

    /** Save [secret] as the credential of [kind]; a new credential lifts a block. */
    fun setCredential(kind: CredentialKind, secret: String) {
        require(DeviceCredential.valid(kind, secret.toCharArray())) { "credential does not meet the rules of $kind" }
        val sealed = Base64.encodeToString(cipher.encrypt(secret.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        check(
            prefs.edit().putString(KIND, kind.name).putString(SECRET, sealed).putBoolean(BLOCKED, false).commit(),
        ) { "credential not saved" }
        _config.value = read()
    }

    fun clearCredential() {
        check(prefs.edit().remove(KIND).remove(SECRET).remove(BLOCKED).commit()) { "credential not cleared" }
        _config.value = read()
    }

    /** The phone refused the saved credential: stop using it until a new one is saved. */
    fun block() {
        prefs.edit().putBoolean(BLOCKED, true).commit()
        _config.value = read()
    }

    /** The saved credential to unlock with; null when access is off, none is saved, or it is blocked. */
    fun credential(): Pair<CredentialKind, CharArray>? {
        val c = config.value
        val kind = c.kind ?: return null
        if (!c.enabled || c.blocked) return null
        val sealed = prefs.getString(SECRET, null) ?: return null
        val plain = cipher.decrypt(Base64.decode(sealed, Base64.NO_WRAP))
        return kind to String(plain, Charsets.UTF_8).toCharArray().also { plain.fill(0) }
    }

    private fun read(): Config = Config(
        enabled = prefs.getBoolean(ENABLED, false),
        kind = prefs.getString(KIND, null)?.let { name -> CredentialKind.entries.firstOrNull { it.name == name } },
        blocked = prefs.getBoolean(BLOCKED, false),
    )

    private companion object {
        const val ENABLED = "enabled"
        const val KIND = "kind"
        const val SECRET = "secret"
        const val BLOCKED = "blocked"
    }
}
