package com.dradedex.agent.settings

import android.app.NotificationManager

/** How loudly one notification channel can reach the user. */
enum class ChannelLevel {
    /** The channel has not been created yet. */
    Missing,

    /** Blocked by the user. */
    Off,

    /** Shown without sound or pop-up. */
    Quiet,

    /** Sound, no pop-up. */
    Normal,

    /** Pops up over other apps. */
    HeadsUp,
    ;

    companion object {
        /** The level of a channel with [importance] (NotificationManager.IMPORTANCE_*), [Missing] when null. */
        fun of(importance: Int?): ChannelLevel = when {
            importance == null -> Missing
            importance == NotificationManager.IMPORTANCE_NONE -> Off
            importance >= NotificationManager.IMPORTANCE_HIGH -> HeadsUp
            importance == NotificationManager.IMPORTANCE_DEFAULT -> Normal
            else -> Quiet
        }
    }
}
