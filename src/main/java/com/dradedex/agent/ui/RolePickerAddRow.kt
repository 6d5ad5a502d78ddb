package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * 「+ 添加服务商」行，角色选择组卡尾。
 */
@Composable
internal fun ColumnScope.RolePickerAddRow(
    colors: HanaColors,
    actions: RolePickerActions,
) {
    // This row ends the card. The click goes straight to
    // actions.addProvider.
    ListRow(
        icon = HanaIcons.plus,
        title = ModelsCopy.ADD_PROVIDER,
        tint = colors.accent,
        tone = TileTone.Accent,
        onClick = actions.addProvider,
    )
}
