package com.dradedex.agent.core.run

import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import java.util.concurrent.CopyOnWriteArrayList

/** Passes a run's events on to every sink subscribed at the time. */
class RunEventBus : RunSink {
    private val sinks = CopyOnWriteArrayList<RunSink>()

    override fun event(e: RunEvent) {
        sinks.forEach { it.event(e) }
    }

    override fun media(mediaId: Int, png: ByteArray) {
        sinks.forEach { it.media(mediaId, png) }
    }

    /** Adds [sink]; closing the handle removes it. */
    fun subscribe(sink: RunSink): AutoCloseable {
        sinks += sink
        return AutoCloseable { sinks.remove(sink) }
    }
}
