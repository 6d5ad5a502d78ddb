/*
 * Renders the settings About row as an info-icon list row that opens the about screen on click and
 * shows a trailing version label built from the current and any pending update version.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons

/** 关于行内容（版本号）。 */
@Composable
internal fun ColumnScope.AboutRowContent(onOpenAbout: () -> Unit, updateVersion: String?, versionName: String) {
    // null and true are passed by position, so their meaning follows ListRow's parameter order
    // after title.
    ListRow(
        icon = HanaIcons.info,
        title = stringResource(R.string.settings_about),
        null,
        true,
        onClick = onOpenAbout,
        trailing = { SettingsAboutVersionTrailing(updateVersion, versionName) },
    )
}
