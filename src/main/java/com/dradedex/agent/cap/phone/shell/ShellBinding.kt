package com.dradedex.agent.cap.phone.shell

import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.flow.StateFlow

/** A bound view of the shell helper: the live helper while bound, and whether it dropped. */
interface ShellBinding {
    val shell: StateFlow<IHanaShell?>
    val dropped: StateFlow<Boolean>

    fun bind()
    fun unbind()

    /** Asks for the helper again when none is held. */
    fun reconnect()
}
