package com.dradedex.agent.cap.phone.setup

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.core.shell.BuiltinShellControl
import com.dradedex.agent.core.shell.PairingCode
import com.dradedex.agent.core.shell.PairingDiscovery
import kotlinx.coroutines.delay

/**
 * Reads the pairing code off the Wireless debugging dialog while it is open and accessibility is
 * on, and pairs with it, so the user need not type it. Each code is tried once.
 */
object PairingCodeReader {
    private const val POLL_MS = 500L
    private const val SETTINGS = "com.android.settings"

    suspend fun run(context: Context, control: BuiltinShellControl, coordinator: PairingCoordinator) {
        var tried: String? = null
        while (true) {
            val port = (control.pairingDiscovery.value as? PairingDiscovery.Found)?.port
            val service = ScreenAccessibility.instance.value
            if (port != null && service != null) {
                val code = service.windows.firstNotNullOfOrNull { w ->
                    w.root?.takeIf { it.packageName?.toString() == SETTINGS }?.let(::codeIn)
                }
                if (code != null && code != tried) {
                    tried = code
                    coordinator.pair(code, port)
                }
            }
            delay(POLL_MS)
        }
    }

    /** The first text in the tree that is exactly a pairing code. */
    internal fun codeIn(node: AccessibilityNodeInfo): String? {
        node.text?.toString()?.trim()?.let { t -> if (t.length <= 8) PairingCode.normalize(t)?.let { return it } }
        for (i in 0 until node.childCount) node.getChild(i)?.let { c -> codeIn(c)?.let { return it } }
        return null
    }
}
