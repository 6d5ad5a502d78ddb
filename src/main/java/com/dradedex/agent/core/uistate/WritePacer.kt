package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.capability.CapabilityKey
import com.dradedex.agent.core.capability.Paced
import kotlinx.coroutines.delay

/**
 * Keeps a screen's writes apart: before each write it waits out the larger of the run's gap
 * ([minGapMs]) and the gap of the place the screen shows ([placePace]), and makes the idle
 * scrolls [idleScroll] asks for.
 */
class WritePacer(
    private val screen: ScreenPort,
    private val minGapMs: Long,
    private val placePace: (String) -> PlacePace,
    private val idleScroll: IdleScroll?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var lastWriteAt: Long? = null
    private var writes = 0

    /** Waits before a write and says how long it waited and how many idle scrolls it made. */
    suspend fun beforeWrite(): Paced {
        val place = runCatching { screen.peek() }.getOrNull()?.let { it.web?.url?.let(::hostOf) ?: it.packageName }
        val gap = maxOf(minGapMs, place?.let { placePace(it).minGapMs } ?: 0L)
        val since = lastWriteAt?.let { now() - it }
        val wait = if (since == null) 0L else (gap - since).coerceAtLeast(0L)
        if (wait > 0L) delay(wait)
        var scrolled = 0
        val idle = idleScroll
        if (idle != null && idle.everyWrites > 0 && writes > 0 && writes % idle.everyWrites == 0) {
            repeat(idle.scrolls) {
                if (screen.scroll(idle.direction, null, null) is ActionResult.Ok) scrolled++
            }
        }
        writes++
        lastWriteAt = now()
        return Paced(waitMs = wait, idleScrolls = scrolled)
    }

    private fun hostOf(url: String): String? = runCatching { java.net.URI(url).host }.getOrNull()

    companion object {
        /** The pacer of each screen, by surface id. */
        val KEY = CapabilityKey<MutableMap<String, WritePacer>>("write.pacers")
    }
}
