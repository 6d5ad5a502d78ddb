/*
 * Builds the master notifications row. Its subtitle, tile tone, click handling and trailing status
 * all follow overview.appAllowed, and the trailing slot is filled by NotificationAppStatusValue
 * for the same overview.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.settings.NotificationOverview
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons

class NotificationsMasterRow(private val overview: NotificationOverview, private val onFix: (Fix) -> Unit) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        // When notifications are not allowed, the tile uses TileTone.Bad and tapping the row sends
        // Fix.AllowNotifications to onFix.
        ListRow(
            icon = HanaIcons.bell,
            label = stringResource(R.string.settings_notif_master),
            sub = if (overview.appAllowed) StatusCopy.NOTIF_APP_SUBTITLE_ON else StatusCopy.NOTIF_APP_SUBTITLE_OFF,
            first = true,
            tone = if (overview.appAllowed) TileTone.Neutral else TileTone.Bad,
            onClick = if (!overview.appAllowed) {
                { onFix(Fix.AllowNotifications) }
            } else {
                // When notifications are allowed, no click handler is passed, and the row shows
                // the on subtitle with a neutral tile.
                null
            },
            trailing = { NotificationAppStatusValue(overview)(this) },
        )
    }
}
