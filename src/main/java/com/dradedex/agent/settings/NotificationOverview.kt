package com.dradedex.agent.settings

/** The app's notification switch and its task channels, as the notification settings show them. */
data class NotificationOverview(
    val appAllowed: Boolean,
    val attention: ChannelRow,
    val result: ChannelRow,
    val progress: ChannelRow,
) {
    /** One word for the whole: blocked, some channel needs a look, or all fine. */
    val summary: Summary
        get() = when {
            !appAllowed -> Summary.Blocked
            listOf(attention, result, progress).any { it.warn } -> Summary.Limited
            else -> Summary.Ok
        }

    enum class Summary { Ok, Limited, Blocked }
}

/**
 * The notification overview of [status]. The attention channel warns below heads-up (a waiting
 * question must pop up); result and progress warn only when blocked. A channel not yet created
 * gets the app's defaults, so it does not warn.
 */
fun notificationOverview(status: SystemStatus): NotificationOverview {
    fun row(id: String, minimum: ChannelLevel): ChannelRow {
        val level = status.channels[id] ?: ChannelLevel.Missing
        return ChannelRow(id, level, level != ChannelLevel.Missing && level < minimum)
    }
    return NotificationOverview(
        appAllowed = status.notificationsAllowed,
        attention = row(SystemStatus.ATTENTION_CHANNEL, ChannelLevel.HeadsUp),
        result = row(SystemStatus.RESULT_CHANNEL, ChannelLevel.Quiet),
        progress = row(SystemStatus.PROGRESS_CHANNEL, ChannelLevel.Quiet),
    )
}
