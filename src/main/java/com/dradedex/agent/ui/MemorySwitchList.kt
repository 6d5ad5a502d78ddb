/*
 * Shows three memory switches that read their state from MemoryUi.switches. Each toggle passes
 * setSwitches a transform that copies the switches with only its own flag replaced.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R

@Composable
fun ColumnScope.MemorySwitchList(vm: MemoryViewModel, ui: MemoryUi) {
    // Only this row passes a fourth positional argument, true; SwitchRow decides what it means.
    SwitchRow(
        stringResource(R.string.memory_use),
        stringResource(R.string.memory_use_sub),
        ui.switches.useMemory,
        true,
    ) { v -> vm.setSwitches { it.copy(useMemory = v) } }

    // This row and the learn-skills row leave that argument at SwitchRow's default.
    SwitchRow(
        stringResource(R.string.memory_auto),
        stringResource(R.string.memory_auto_sub),
        ui.switches.autoRemember,
    ) { v -> vm.setSwitches { it.copy(autoRemember = v) } }

    SwitchRow(
        stringResource(R.string.memory_learn),
        stringResource(R.string.memory_learn_sub),
        ui.switches.learnSkills,
    ) { v -> vm.setSwitches { it.copy(learnSkills = v) } }
}
