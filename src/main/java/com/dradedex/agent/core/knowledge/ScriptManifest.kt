package com.dradedex.agent.core.knowledge

import com.dradedex.agent.core.cap.sandbox.ScriptEntry

/** What a skill's bundled scripts declare they need, against what the sandbox allows now. */
object ScriptManifest {
    /** Whether [entry] can run now: a script that needs the network can't while the sandbox is offline. */
    fun effectiveRunnable(entry: ScriptEntry, network: Boolean): Pair<Boolean, String?> =
        if (entry.network && !network) false to "needs network access, which is off for the sandbox" else true to null
}
