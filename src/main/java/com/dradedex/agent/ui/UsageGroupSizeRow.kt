package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.ui.components.RowValue

// Trailing size value of a UsageGroup row.
@Composable
internal fun RowScope.UsageGroupSizeRow(bytes: Long) {
    // SandboxCopy.size does the byte formatting; this row only places it.
    RowValue(SandboxCopy.size(bytes))
}
