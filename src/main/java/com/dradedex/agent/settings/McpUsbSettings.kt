package com.dradedex.agent.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Computer access over USB: whether it is on (kept in [dir]), the [nonce] of this boot that the
 * USB script waits for, and where the connection info file goes ([scriptFile], null when the
 * storage is not available).
 */
class McpUsbSettings(
    private val dir: File,
    val nonce: () -> String,
    val scriptFile: () -> File?,
) {
    private val flagFile = File(dir, "mcp-usb-enabled")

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
}
