/*
 * Builds a WebStack sized to the display's pixel width, height and density, seeded with the key's
 * hash code, and gives it a workspace from the conversation's sandbox directory plus the gate and
 * tree directories.
 */
package com.dradedex.agent.task

import android.util.DisplayMetrics

import com.dradedex.agent.cap.sandbox.SandboxDirs
import com.dradedex.agent.cap.web.WebStack

internal suspend fun TaskRun.executeWebStack(metrics: DisplayMetrics): WebStack {
    val sandboxDirs = SandboxDirs(service)
    return WebStack.create(
        service,
        key.hashCode(),
        metrics.widthPixels,
        metrics.heightPixels,
        metrics.densityDpi,
        workspace = WebStack.Workspace(sandboxDirs.workspace(conversationId), sandboxDirs.gate, sandboxDirs.tree),
    )
}
