/*
 * Maps a tool's hints to the risk used for approval.
 */
package com.dradedex.agent.core.cap.mcp

import com.dradedex.agent.core.action.ActionRisk
import com.dradedex.agent.core.action.Risk

/**
 * The hints are checked in order, so a destructive hint outranks open-world and open-world
 * outranks read-only. Read-only counts only under TrustAnnotations; otherwise, or with no hints,
 * the result is Change.
 */
fun mcpApprovalRisk(a: McpAnnotations, trust: McpTrust = McpTrust.TrustAnnotations): Risk = when {
    a.destructiveHint == true -> Risk(ActionRisk.Irreversible)
    a.openWorldHint == true -> Risk(ActionRisk.External)
    a.readOnlyHint == true && trust == McpTrust.TrustAnnotations -> Risk(ActionRisk.Read)
    else -> Risk(ActionRisk.Change)
}
