package com.dradedex.agent.core.run

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select

/**
 * Messages the user sends to a run while it works. The run's loop runs under [signal], so code
 * deep in the loop can tell when a new message arrives (see [waitOrSteer]).
 */
class RunInbox {
    private val queue = ArrayDeque<String>()
    private val arrivals = MutableStateFlow(0)

    /** The coroutine context element that carries this inbox. */
    val signal: CoroutineContext = Signal(this)

    fun post(text: String) {
        synchronized(queue) { queue.addLast(text) }
        arrivals.update { it + 1 }
    }

    /** Takes every message not taken yet, oldest first. */
    fun drain(): List<String> = synchronized(queue) { queue.toList().also { queue.clear() } }

    internal val count: Int get() = arrivals.value

    internal suspend fun awaitAfter(seen: Int) {
        arrivals.first { it > seen }
    }

    internal class Signal(val inbox: RunInbox) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Signal>
    }
}

/**
 * Runs [block] unless a new message reaches the run's inbox first: then [block] is cancelled and
 * the result is null. Without an inbox in the context, [block] just runs.
 */
suspend fun <T> waitOrSteer(block: suspend () -> T): T? {
    val inbox = coroutineContext[RunInbox.Signal]?.inbox ?: return block()
    val seen = inbox.count
    return coroutineScope {
        val work = async { block() }
        val steer = async { inbox.awaitAfter(seen) }
        select<T?> {
            work.onAwait { steer.cancel(); it }
            steer.onAwait { work.cancel(); null }
        }
    }
}
