/*
 * Lists one radio row per AppLanguage entry and marks the entry equal to the current language as
 * selected. Picking a different entry reports it through onLanguage.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.ui.components.RadioRow

class LanguageOptionsGroup(private val language: AppLanguage, private val onLanguage: (AppLanguage) -> Unit) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        // Only index 0 gets first = true. Tapping the already-selected entry calls nothing, and
        // only the System entry carries a detail string.
        AppLanguage.entries.forEachIndexed { index, item ->
            RadioRow(
                label = languageLabel(item),
                selected = item == language,
                onClick = { if (item != language) onLanguage(item) },
                detail = if (item == AppLanguage.System) stringResource(R.string.language_system_detail) else null,
                first = index == 0,
            )
        }
    }
}
