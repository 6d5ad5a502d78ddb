/*
 * Keeps a thread-safe registry of overlay clients and, when a target rectangle appears, asks each
 * overlapping overlay to move aside. For each registered client whose non-empty bounds intersect
 * the target, notifyTargetAndAwaitDodge makes it untouchable, waits up to the timeout for its
 * dodge, then restores touch in a finally block even if the wait throws or is cancelled. Clients
 * are handled one after another, so the total wait grows with the number of colliding overlays.
 */
package com.dradedex.agent.capsule

import android.graphics.Rect
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

object SmartAutoDodgeEngine {
    interface DodgeClient {
        val overlayBounds: Rect?
        fun setTouchable(touchable: Boolean)
        suspend fun dodgeToOppositeSide(durationMs: Long = 150L): Boolean
    }

    /**
     * The copy-on-write set lets clients register or unregister while a notify loop iterates, and
     * adding the same client twice keeps a single entry.
     */
    private val clients = CopyOnWriteArraySet<DodgeClient>()

    fun registerClient(client: DodgeClient) {
        clients.add(client)
    }

    fun unregisterClient(client: DodgeClient) {
        clients.remove(client)
    }

    fun getRegisteredClients(): Set<DodgeClient> {
        return clients
    }

    fun checkCollision(targetRect: Rect, overlayBounds: Rect?): Boolean {
        if (overlayBounds == null || overlayBounds.isEmpty) {
            return false
        }
        return Rect.intersects(targetRect, overlayBounds)
    }

    // Returns true if any overlay overlapped the target and was asked to move aside,
    // regardless of whether the dodge finished within the timeout.
    suspend fun notifyTargetAndAwaitDodge(targetRect: Rect, timeoutMs: Long = 180L): Boolean {
        var dodged = false
        for (client in clients) {
            if (checkCollision(targetRect, client.overlayBounds)) {
                client.setTouchable(false)
                try {
                    withTimeoutOrNull(timeoutMs) {
                        client.dodgeToOppositeSide(150L)
                    }
                    dodged = true
                } finally {
                    client.setTouchable(true)
                }
            }
        }
        return dodged
    }

    suspend fun awaitDodgeSettled(durationMs: Long = 150L) {
        delay(durationMs)
    }
}
