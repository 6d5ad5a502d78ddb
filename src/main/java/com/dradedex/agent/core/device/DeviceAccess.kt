package com.dradedex.agent.core.device

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The phone's screen and lock, as remote callers may see and change them. */
interface DeviceAccess {
    suspend fun state(): DeviceResult
    suspend fun wake(): DeviceResult
    suspend fun unlock(): DeviceResult
}

/**
 * One reading or attempt: whether the screen is on, whether it is locked, whether remote
 * wake/unlock is allowed on the phone, and for an attempt whether it worked and why not.
 */
data class DeviceResult(
    val screenOn: Boolean,
    val locked: Boolean,
    val remoteAllowed: Boolean,
    val ok: Boolean = true,
    val error: String? = null,
)

/** The tool answer; never carries a credential. */
fun DeviceResult.toJson(): JsonObject = buildJsonObject {
    put("ok", ok)
    put("screenOn", screenOn)
    put("locked", locked)
    put("remoteUnlockAllowed", remoteAllowed)
    error?.let { put("error", it) }
}
