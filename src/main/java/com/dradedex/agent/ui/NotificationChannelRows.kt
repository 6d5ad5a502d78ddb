/*
 * Emits three channel rows in a fixed order: attention, result, progress. Each row pairs its
 * StatusCopy label and description with the matching overview field and Fix value, and all three
 * share onFix.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.settings.NotificationOverview

class NotificationChannelRows(private val overview: NotificationOverview, private val onFix: (Fix) -> Unit) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        // Only the attention row passes first = true; the other two leave that argument to
        // ChannelRowItem's default.
        ChannelRowItem(StatusCopy.ATTENTION_CHANNEL, StatusCopy.NOTIF_ATTENTION_WHEN, overview.attention, Fix.OpenAttentionChannel, onFix, first = true)
        ChannelRowItem(StatusCopy.RESULT_CHANNEL, StatusCopy.NOTIF_RESULT_WHEN, overview.result, Fix.OpenResultChannel, onFix)
        ChannelRowItem(StatusCopy.PROGRESS_CHANNEL, StatusCopy.NOTIF_PROGRESS_WHEN, overview.progress, Fix.OpenProgressChannel, onFix)
    }
}
