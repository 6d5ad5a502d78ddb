/*
 * Renders the trailing value of the app-level notification row. Both its text and its tone come
 * from overview.appAllowed.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.settings.NotificationOverview
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone

class NotificationAppStatusValue(private val overview: NotificationOverview) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // When allowed, the localized allowed string is shown; otherwise the
        // StatusCopy.HEADS_UP_ACTION text is shown.
        val appText = if (overview.appAllowed) stringResource(R.string.settings_allowed) else StatusCopy.HEADS_UP_ACTION
        // The tone follows the same flag as the text: Ok when allowed, Link when not.
        val appTone = if (overview.appAllowed) ValueTone.Ok else ValueTone.Link
        RowValue(appText, appTone)
    }
}
