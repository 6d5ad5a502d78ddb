/*
 * Shows the self-config setting as the first row of its group. Tapping the row sends the opposite
 * of the current flag to onSelfConfig. The trailing slot is filled by DuringWorkSelfConfigDetail,
 * using the same flag and callback.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons

class DuringWorkSelfConfigRow(private val selfConfig: Boolean, private val onSelfConfig: (Boolean) -> Unit) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        // Clicking anywhere on the row sends the negation of selfConfig, so a row built with false
        // reports true; this object's own value never changes.
        ListRow(
            icon = HanaIcons.spark,
            label = stringResource(R.string.settings_self_config),
            sub = stringResource(R.string.settings_self_config_sub),
            first = true,
            onClick = { onSelfConfig(!selfConfig) },
            trailing = { DuringWorkSelfConfigDetail(selfConfig, onSelfConfig)(this) },
        )
    }
}
