package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dradedex.agent.R
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** The saved-routes row. While the count is unknown it shows the loading text; once there are routes,
 *  a trailing clear-all link sets [confirmClear] so the caller can ask for confirmation. */
@Composable
internal fun ColumnScope.RoutesGroupCard(count: Int?, confirmClear: MutableState<Boolean>) {
    // A null count shows the loading text instead of a plural; zero still reads as a count, but
    // the clear-all link below stays hidden.
    ListRow(
        icon = HanaIcons.route, title = stringResource(R.string.routes_saved),
        value = count?.let { trPlural(R.plurals.routes_count, it) } ?: stringResource(R.string.loading),
        first = true,
        trailing = {
            if (count != null && count > 0) {
                // The click only raises the flag and never lowers it, so the caller resets
                // confirmClear once its confirmation closes.
                Text(
                    stringResource(R.string.routes_clear_all),
                    modifier = Modifier.clickable { confirmClear.value = true }.padding(4.dp),
                    style = HanaType.value,
                    color = HanaTheme.colors.bad,
                )
            }
        },
    )
}
