/*
 * Renders one destructive list row on the memory screen that calls requestClear on the given
 * MemoryViewModel when tapped.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

@Composable
fun ColumnScope.MemoryClearRow(vm: MemoryViewModel) {
    // The row uses both the theme's bad color and the Bad tile tone, and clicking passes a bound
    // reference, so the view model handles the request.
    ListRow(
        icon = HanaIcons.close,
        title = stringResource(R.string.routes_clear_all),
        sub = stringResource(R.string.memory_clear_sub),
        destructive = HanaTheme.colors.bad,
        tone = TileTone.Bad,
        onClick = vm::requestClear,
    )
}
