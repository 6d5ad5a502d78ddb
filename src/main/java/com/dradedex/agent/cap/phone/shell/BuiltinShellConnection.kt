package com.dradedex.agent.cap.phone.shell

import com.dradedex.agent.core.shell.HelperLink
import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

/**
 * A [ShellBinding] on the built-in shell: follows the [hub]'s helper while bound and calls [need]
 * whenever there is none, so the shell manager brings it up.
 */
class BuiltinShellConnection(
    hub: HelperHub,
    need: () -> Unit,
) : ShellBinding {
    private val link = HelperLink(
        source = hub.shell,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        // The helper outlives any one binding, so unbinding leaves it running.
        release = {},
        need = need,
    )

    override val shell: StateFlow<IHanaShell?> get() = link.shell
    override val dropped: StateFlow<Boolean> get() = link.dropped

    override fun bind() = link.bind()
    override fun unbind() = link.unbind()
    override fun reconnect() = link.reconnect()
}
