/*
 * Adds four tappable rows to a column for project links and contact options. Two rows pass a fixed
 * address to onOpenUrl, leaving how it is opened to the caller. The other two write an AboutSheet
 * value into the shared sheet state instead of showing anything themselves.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * The caller owns the sheet state, and each write replaces the previous value, so only the last
 * tapped row's sheet choice remains.
 */
@Composable
internal fun ColumnScope.ProjectRows(
            onOpenUrl: (String) -> Unit,
            sheet: MutableState<AboutSheet>
        ) {
            // The chevron's null contentDescription marks it as decorative, so accessibility
            // services read only the row text.
            ListRow(
                HanaIcons.code, AboutCopy.REPO, AboutCopy.REPO_SUB,
                divider = true,
                onClick = { onOpenUrl("https://code.example/hana-agent") },
            ) { Icon(HanaIcons.chevronRight, contentDescription = null) }
            ListRow(
                HanaIcons.book, AboutCopy.GUIDE, AboutCopy.GUIDE_SUB,
                onClick = { onOpenUrl("https://code.example/hana-agent#readme") },
            ) { Icon(HanaIcons.chevronRight, contentDescription = null) }
            ListRow(
                HanaIcons.chats, AboutCopy.GROUP, AboutCopy.GROUP_SUB,
                onClick = { sheet.value = AboutSheet.Group },
            ) { Icon(HanaIcons.chevronRight, contentDescription = null) }
            ListRow(
                HanaIcons.bug, AboutCopy.FEEDBACK, AboutCopy.FEEDBACK_SUB,
                onClick = { sheet.value = AboutSheet.Feedback },
            ) { Icon(HanaIcons.chevronRight, contentDescription = null) }
        }
