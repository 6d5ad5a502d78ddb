/*
 * Adds a changelog row to a column; tapping it writes AboutSheet.Changelog into the shared sheet
 * state, so whatever reads that state recomposes.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * The ColumnScope receiver means this can only be called inside a Column's content lambda.
 */
@Composable
internal fun ColumnScope.ChangelogRow(sheet: MutableState<AboutSheet>) {
            ListRow(
                HanaIcons.lines, AboutCopy.CHANGELOG, AboutCopy.CHANGELOG_SUB,
                divider = true,
                onClick = { sheet.value = AboutSheet.Changelog },
            ) { Icon(HanaIcons.chevronRight, contentDescription = null) }
        }
