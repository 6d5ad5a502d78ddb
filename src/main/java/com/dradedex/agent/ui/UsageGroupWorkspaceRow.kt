package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dradedex.agent.cap.sandbox.WorkspaceUsage
import com.dradedex.agent.ui.components.RowValue

// Trailing size value of a workspace row in UsageGroup.
@Composable
internal fun RowScope.UsageGroupWorkspaceRow(workspace: WorkspaceUsage) {
    // Shows only the workspace's byte count; its dirName is not displayed.
    RowValue(SandboxCopy.size(workspace.bytes))
}
