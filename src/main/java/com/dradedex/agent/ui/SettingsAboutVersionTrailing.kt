/*
 * Renders, inside a row, the text AboutCopy.settingsValue builds from the update and installed
 * versions, then a chevron.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowChevron

@Composable
internal fun RowScope.SettingsAboutVersionTrailing(updateVersion: String?, versionName: String) {
    TrailingValue(value = AboutCopy.settingsValue(updateVersion, versionName))
    RowChevron()
}
