/*
 * Draws the theme picker cards for the current ThemeMode state and stores a newly picked mode in
 * FeatureFlags.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.ThemeMode

class LanguageThemePickerGroup(private val themeMode: State<ThemeMode>, private val flags: FeatureFlags) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        val currentThemeMode = themeMode.value
        ThemePickerCards(
            mode = currentThemeMode,
            onMode = { mode ->
                if (mode != themeMode.value) {
                    // Reached only when the picked mode differs from the state's value read at
                    // click time, not the value captured for rendering, so repeating the current
                    // mode writes nothing.
                    flags.setThemeMode(mode)
                }
            },
        )
    }
}
