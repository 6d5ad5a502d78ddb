package com.dradedex.agent.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.ThemeMode

/**
 * Whether the app shows dark now: the user's appearance choice (light, dark or follow the system)
 * from the feature flags, live, with System resolved against the phone's own dark setting.
 */
@Composable
fun appearanceDark(): Boolean {
    val context = LocalContext.current
    val flags = remember { FeatureFlags.get(context) }
    val mode by remember(flags) { flags.themeModeChanges() }.collectAsState(flags.themeMode())
    val systemDark = isSystemInDarkTheme()
    return when (mode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.System -> systemDark
    }
}
