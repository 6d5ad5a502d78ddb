/*
 * Lists one provider's models for a role as selectable rows and ends with a manual-entry field.
 * For the main role, mainSlot picks which slot is being edited: 1 means the main slot, and any
 * other value means the backup slot. That choice decides which row is selected and whether a tap
 * calls pick or pickBackup. Other roles use ui.picked and always call pick.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider

/** 某服务商的模型选择组：列出至多 80 个模型，末尾接手动输入。 */
@Composable
internal fun ColumnScope.RolePickerSection(
    shown: List<ModelOption>,
    provider: Provider,
    ui: ModelSetupUi,
    actions: RolePickerActions,
    role: ModelRole,
    mainSlot: MutableState<Int>,
) {
    // Only the first 80 options get rows; for example, 120 options render indices 0 to 79.
    shown.take(80).forEachIndexed { idx, m ->
        val selected = if (role == ModelRole.Main) {
            // 主模型按「当前改的槽」判是否选中。
            val slotId = if (mainSlot.value == 1) ui.roles.main else ui.roles.mainBackup
            // If no config has the slot's id, nothing is shown as selected.
            ui.configs.firstOrNull { it.id == slotId }
                ?.let { it.providerId == provider.id && it.model == m.id } ?: false
        } else {
            ui.picked(role, provider.id, m.id)
        }
        // 主模型行按所在槽位显示徽标，其余角色不显示。
        val order = if (role == ModelRole.Main) ui.mainRoleOrder(provider.id, m.id) else null
        // Orders other than 1 or 2, including null for non-main roles, give no badge.
        val badge = when (order) { 1 -> "主模型 1"; 2 -> "主模型 2"; else -> null }
        ModelPickRow(
            m.id,
            selected,
            {
                if (role == ModelRole.Main) {
                    if (mainSlot.value == 1) actions.pick(provider.id, m.id)
                    else actions.pickBackup(provider.id, m.id)
                } else {
                    actions.pick(provider.id, m.id)
                }
            },
            idx == 0,
            badge,
        ) {
            Tags(m, role == ModelRole.Vision)
        }
    }
    // listEmpty uses the full list, so it is true only when the provider offers no options at all.
    ManualModel(
        provider = provider,
        state = ui.manualPick[provider.id],
        listEmpty = shown.isEmpty(),
        onPick = { actions.pickManual(provider.id, it) },
    )
}
