/*
 * Builds the network settings group in a fixed order: an optional proxy row, then the language and
 * notification rows, which are always shown. The proxy row appears only for a non-null proxy, and
 * it then takes isFirst. The notification row's text, trailing tone and tile tone all come from
 * StatusCopy.notificationSummary applied to the summary of notificationOverview(status).
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.settings.notificationOverview
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.components.ValueTone
import com.dradedex.agent.ui.theme.HanaIcons

@Composable
internal fun ColumnScope.SettingsNetworkGroup(
    proxy: String?,
    onOpenLanguage: () -> Unit,
    status: SystemStatus,
    onOpenNotifications: () -> Unit,
    proxyNote: String?,
    onOpenProxy: () -> Unit,
    language: AppLanguage,
) {
    if (proxy != null) {
        ListRow(
            leading = HanaIcons.link,
            title = NetProxyCopy.TITLE,
            note = proxyNote,
            isFirst = true,
            tone = TileTone.Accent,
            onClick = onOpenProxy,
            trailing = proxyTrailing(proxy),
        )
    }
    // The language row opens the group only when the proxy row is hidden.
    ListRow(
        leading = HanaIcons.globe,
        title = stringResource(R.string.language_title),
        isFirst = proxy == null,
        tone = TileTone.Neutral,
        onClick = onOpenLanguage,
        trailing = languageTrailing(language),
    )
    // notificationSummary returns a pair: its first part is the trailing text and its second is
    // the ValueTone.
    val pair = StatusCopy.notificationSummary(notificationOverview(status).summary)
    val notifs = pair.component1()
    val tone = pair.component2()
    // Warn and Bad both tint the tile TileTone.Warn, and any other tone keeps it Neutral.
    val notificationsTintWarn = tone == ValueTone.Warn || tone == ValueTone.Bad
    // isFirst is always false here, because the language row is always drawn above this one.
    ListRow(
        leading = HanaIcons.bell,
        title = StatusCopy.NOTIFICATIONS,
        note = stringResource(R.string.settings_notif_sub),
        isFirst = false,
        tone = if (notificationsTintWarn) TileTone.Warn else TileTone.Neutral,
        onClick = onOpenNotifications,
        trailing = notificationsTrailing(notifs, tone),
    )
}
