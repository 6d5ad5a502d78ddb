package com.dradedex.agent.core.record

/** Where a run's events and saved screens go. */
interface RunSink {
    fun event(e: RunEvent)

    /** A screen image ([png]) saved under [mediaId]; sinks that keep no images ignore it. */
    fun media(mediaId: Int, png: ByteArray) {}
}
