package com.dradedex.agent.cap.phone.setup

import android.app.NotificationManager
import com.dradedex.agent.core.shell.PairingChannelHealth

/**
 * Picks the notification channel the service posts its pairing prompt on, based on the channels
 * that already exist.
 */
internal object PairingChannel {
    /** Channel ids in version order, newest last. */
    val IDS = listOf("pairing_code", "pairing_alert")

    /** The old channel id. */
    const val LEGACY = "pairing"

    fun plan(existing: List<ChannelSnapshot>): ChannelPlan {
        // Only ids in IDS count, so the legacy id is ignored. If none exist, the newest id is
        // created outright.
        val latest = existing
            .filter { it.id in IDS }
            .maxByOrNull { IDS.indexOf(it.id) }
            ?: return ChannelPlan.Create(IDS.last())
        val latestIndex = IDS.indexOf(latest.id)
        // nextId is null when latest is already the newest id.
        val nextId = IDS.getOrNull(latestIndex + 1)
        // Blocked is checked before userSet, so a user-blocked channel reports Off. Example:
        // pairing_code at DEFAULT importance, not user-set, gives Create("pairing_alert").
        return when {
            // The channel is blocked.
            latest.importance == NotificationManager.IMPORTANCE_NONE ->
                ChannelPlan.Use(latest.id, PairingChannelHealth.Off)

            latest.importance >= NotificationManager.IMPORTANCE_HIGH -> ChannelPlan.Use(latest.id, PairingChannelHealth.Ready)

            // The user lowered the channel — that's theirs to decide.
            latest.userSet -> ChannelPlan.Use(latest.id, PairingChannelHealth.Lowered)

            // Importance is below HIGH without the user having set it, so move on to the next channel id.
            nextId != null -> ChannelPlan.Create(nextId)

            // Lowered, with no newer id to move to.
            else -> ChannelPlan.Use(latest.id, PairingChannelHealth.Lowered)
        }
    }
}
