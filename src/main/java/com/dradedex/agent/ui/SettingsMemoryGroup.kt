/*
 * Builds the memory settings group from two optional rows: a memory and skills row drawn only when
 * a click handler is given, and a web logins row drawn only when a site count is known. Whichever
 * row is drawn first is passed isFirst true.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.theme.HanaIcons

@Composable
internal fun ColumnScope.SettingsMemoryGroup(
    onOpenMemory: (() -> Unit)?,
    webSitesCount: Int?,
    onOpenWebSites: () -> Unit,
) {
    if (onOpenMemory != null) {
        ListRow(
            leading = HanaIcons.heart,
            title = stringResource(R.string.memory_and_skills),
            note = stringResource(R.string.settings_memory_sub),
            isFirst = true,
            onClick = onOpenMemory,
            trailing = memoryTrailing,
        )
    }
    if (webSitesCount != null) {
        // The web row tops the group when the memory row is hidden. For example, a null
        // onOpenMemory with a count of 3 gives one row, marked first, showing the plural text for
        // 3.
        val webSitesFirst = onOpenMemory == null
        ListRow(
            leading = HanaIcons.star,
            title = stringResource(R.string.settings_web_logins),
            isFirst = webSitesFirst,
            onClick = onOpenWebSites,
            trailing = {
                RowValue(value = trPlural(R.plurals.settings_count_sites, webSitesCount))
                RowChevron()
            },
        )
    }
}
