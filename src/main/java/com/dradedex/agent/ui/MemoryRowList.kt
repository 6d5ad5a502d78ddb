/*
 * Lists each pending memory row from MemoryUi, with approve and reject actions placed under it.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.RowActions

@Composable
fun ColumnScope.MemoryRowList(ui: MemoryUi, vm: MemoryViewModel) {
    ui.pending.forEachIndexed { i, row ->
        Column {
            // Only the row at index zero gets first set to true.
            MemoryRow(row, first = i == 0, null)
            // ApproveRejectButtons returns a function, which is invoked right away inside
            // RowActions.
            RowActions { ApproveRejectButtons(vm, row)() }
        }
    }
}
