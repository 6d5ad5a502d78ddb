package com.dradedex.agent.cap.sandbox

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Keeps at most [limit] bytes of a stream and counts the bytes past it. */
internal class OutputCollector(private val limit: Int) {
    private val kept = ByteArrayOutputStream()
    private var dropped = 0L

    /** Reads [input] to its end. */
    fun drain(input: InputStream) {
        val buf = ByteArray(ProcRunner.READ_CHUNK)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            synchronized(this) {
                val room = (limit - kept.size()).coerceAtLeast(0)
                val take = minOf(room, n)
                kept.write(buf, 0, take)
                dropped += n - take
            }
        }
    }

    /** The kept bytes and the count of dropped ones. */
    fun snapshot(): Pair<ByteArray, Long> = synchronized(this) { kept.toByteArray() to dropped }
}
