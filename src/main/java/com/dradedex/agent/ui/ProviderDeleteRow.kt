package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * 删除行：点击后把 confirmDelete 置为 true，打开删除确认。
 */
internal class ProviderDeleteRow(
    private val colors: HanaColors,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        // The handler is created once, so it keeps the first confirmDelete state it captured. It
        // only sets that flag to true and performs no deletion itself.
        val onClick = remember { { confirmDelete.value = true } }
        // Styled as destructive with the trash icon, the bad accent colour and a Bad tile tone. It
        // passes no value slot, so nothing is drawn in that position.
        ListRow(
            leadingIcon = HanaIcons.trash,
            title = ModelsCopy.DELETE,
            subtitle = null,
            tint = colors.bad,
            tileTone = TileTone.Bad,
            onClick = onClick,
            value = null,
        )
    }
}
