/*
 * Draws one MemoryRow per entry in list order and marks only index 0 as first. Editing a row
 * stores that row in the shared acting state.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MemoryRowsContent(
    private val rows: List<Row>,
    private val acting: MutableState<Row?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {

        // An empty list draws nothing, so no row is marked first.
        rows.forEachIndexed { i, row ->
            MemoryRow(
                row = row,
                first = i == 0,
                onEdit = { acting.value = row },
            )
        }
    }
}
