package com.dradedex.agent.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The remote relay pairing in [dir]: the [RelayConfig] in plain JSON and the device secret the
 * gateway issued, encrypted by [cipher].
 */
class RelaySettings(private val dir: File, private val cipher: KeyCipher) {
    private val json = Json { ignoreUnknownKeys = true }
    private val configFile = File(dir, "relay.json")
    private val secretFile = File(dir, "relay-secret.enc")

    private val _config = MutableStateFlow(read())
    val config: StateFlow<RelayConfig> = _config.asStateFlow()

    /** The device secret for the gateway; null when unpaired or unreadable. */
    @Synchronized
    fun secret(): String? = if (secretFile.isFile) {
        runCatching { String(cipher.decrypt(secretFile.readBytes()), Charsets.UTF_8) }.getOrNull()
    } else null

    /** Saves a new pairing; the relay starts enabled with device access off. */
    @Synchronized
    fun savePairing(gateway: String, deviceId: String, address: String, secret: String) {
        writeAtomic(secretFile, cipher.encrypt(secret.toByteArray(Charsets.UTF_8)))
        save(RelayConfig(enabled = true, deviceAccess = false, gateway = gateway, address = address, deviceId = deviceId))
    }

    @Synchronized
    fun setEnabled(on: Boolean) = save(_config.value.copy(enabled = on))

    @Synchronized
    fun setDeviceAccess(on: Boolean) = save(_config.value.copy(deviceAccess = on))

    /** Forgets the pairing and its secret. */
    @Synchronized
    fun clear() {
        secretFile.delete()
        save(RelayConfig())
    }

    private fun save(value: RelayConfig) {
        writeAtomic(configFile, json.encodeToString(RelayConfig.serializer(), value).toByteArray())
        _config.value = value
    }

    private fun read(): RelayConfig = if (configFile.isFile) {
        runCatching { json.decodeFromString(RelayConfig.serializer(), configFile.readText()) }.getOrDefault(RelayConfig())
    } else RelayConfig()
}
