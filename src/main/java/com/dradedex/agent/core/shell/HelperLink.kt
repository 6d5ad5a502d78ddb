package com.dradedex.agent.core.shell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mirrors the current [source] value into [shell] while bound.
 *
 * - While bound, [shell] follows every [source] value.
 * - Once a non-null value was seen during a binding, a later null marks the link
 *   [dropped]; any null value asks [need] for a reconnect.
 * - [unbind] clears the state and hands the held value to [release].
 */
class HelperLink<T : Any>(
    private val source: StateFlow<T?>,
    private val scope: CoroutineScope,
    private val release: (T) -> Unit,
    private val need: () -> Unit,
) {
    private val _shell = MutableStateFlow<T?>(null)
    val shell: StateFlow<T?> = _shell.asStateFlow()

    private val _dropped = MutableStateFlow(false)
    val dropped: StateFlow<Boolean> = _dropped.asStateFlow()

    /**
     * Guarded by this object's monitor, like every read of _shell and _dropped that decides an
     * action.
     */
    private var wanted = false
    private var job: Job? = null

    @Synchronized
    fun bind() {
        if (wanted) return
        wanted = true
        // Local to one binding, so after a rebind an initial null does not mark the link dropped.
        var seen = false
        job = scope.launch {
            // A StateFlow replays its current value first, so binding while source is null calls
            // need at once.
            source.collect { value ->
                val minted = synchronized(this@HelperLink) {
                    // Values arriving after unbind are ignored.
                    if (!wanted) return@collect
                    _shell.value = value
                    if (value != null) {
                        seen = true
                        _dropped.value = false
                    } else {
                        // Dropped only after a non-null value was seen during this binding.
                        _dropped.value = seen
                    }
                    value != null
                }
                // Asked outside the lock.
                if (!minted) need()
            }
        }
    }

    @Synchronized
    fun unbind() {
        if (!wanted) return
        wanted = false
        job?.cancel()
        job = null
        // The held value is taken and cleared under the lock, so release gets it once per unbind.
        val held = _shell.value
        _shell.value = null
        _dropped.value = false
        // release runs in a new coroutine, outside the lock, and any exception it throws is
        // discarded.
        if (held != null) scope.launch {
            runCatching { release(held) }
        }
    }

    /** Asks [need] for a reconnect while bound and no value is held. */
    fun reconnect() {
        // True only when bound and nothing is held. need runs outside the lock.
        val unbound = synchronized(this) { wanted && _shell.value == null }
        if (unbound) need()
    }
}
