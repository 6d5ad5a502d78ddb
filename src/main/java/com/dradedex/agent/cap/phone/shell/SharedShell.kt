package com.dradedex.agent.cap.phone.shell

/**
 * One [ShellBinding] shared by every user of the shell: made by [open] on the first [acquire],
 * bound while anyone holds it and unbound when the last holder [release]s it.
 */
class SharedShell(private val open: () -> ShellBinding) {
    private var binding: ShellBinding? = null
    private var holders = 0

    @Synchronized
    fun acquire(): ShellBinding {
        val b = binding ?: open().also { binding = it }
        if (holders++ == 0) b.bind()
        return b
    }

    @Synchronized
    fun release() {
        if (holders == 0) return
        if (--holders == 0) binding?.unbind()
    }

    /** Asks the held binding for the helper again; nothing happens while nobody holds it. */
    fun reconnect() {
        val b = synchronized(this) { binding.takeIf { holders > 0 } } ?: return
        b.reconnect()
    }
}
