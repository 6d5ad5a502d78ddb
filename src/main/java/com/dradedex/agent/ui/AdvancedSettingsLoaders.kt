/*
 * Suspend helpers for the advanced settings screen: reading the proxy and sandbox usage, resetting
 * the runtime and clearing usage.
 */
package com.dradedex.agent.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.dradedex.agent.cap.sandbox.RootfsInstaller
import com.dradedex.agent.cap.sandbox.RuntimePreparer
import com.dradedex.agent.cap.sandbox.SandboxUsage
import com.dradedex.agent.cap.sandbox.SandboxUsageReader
import com.dradedex.agent.cap.sandbox.WorkspaceUsage
import com.dradedex.agent.settings.NetProxyStore

internal suspend fun loadProxies(proxies: NetProxyStore): String? {
    return proxies.get()
}

internal suspend fun readUsage(usageReader: SandboxUsageReader): SandboxUsage? {
    // Any failure from read is turned into null, so callers cannot tell an error from no usage.
    return runCatching { usageReader.read() }.getOrNull()
}

internal suspend fun resetRuntime(context: Context, reload: MutableIntState) {
    RootfsInstaller.create(context).reset()
    RuntimePreparer.ensure(context, true)
    // Bumped only after the reset and re-preparation finish, so anything keyed on reload picks up
    // the fresh runtime.
    reload.intValue = reload.intValue + 1
}

internal suspend fun clearWorkspaceUsage(usageReader: SandboxUsageReader, workspace: WorkspaceUsage) {
    usageReader.clear(workspace.dirName)
}

internal suspend fun clearAllUsage(usageReader: SandboxUsageReader) {
    usageReader.clearAll()
}
