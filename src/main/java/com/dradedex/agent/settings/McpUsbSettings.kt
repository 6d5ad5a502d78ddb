package com.dradedex.agent.settings

import java.io.File
import kotlinx.coroutines.flow.StateFlow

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
    private val flag = FileFlag(dir, "mcp-usb-enabled")
    val enabled: StateFlow<Boolean> = flag.on

    fun setEnabled(on: Boolean) = flag.set(on)
}
