package com.dradedex.agent.cap.sandbox

import android.content.Context
import android.content.Intent
import android.util.Log
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.sandbox.SandboxService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the runtime installed: [ensure] starts the installer in the background when the
 * sandbox is not Ready at the bundled version (or when [force]d after a reset). One install
 * runs at a time; a call while one runs joins it. While it runs, [SandboxService] holds the
 * process in the foreground.
 */
object RuntimePreparer {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    fun ensure(context: Context, force: Boolean = false): Job? =
        ensure(context, force) { RootfsInstaller.create(context) }

    internal fun ensure(context: Context, force: Boolean, installer: () -> RootfsInstaller): Job? = synchronized(this) {
        running?.takeIf { it.isActive }?.let { return it }
        val state = SandboxState.get(context)
        val status = state.status.value
        if (status is SandboxStatus.Unsupported) return null
        val current = status is SandboxStatus.Ready &&
            state.installedVersion == RuntimeBundle.bundled(context).version
        if (current && !force) return null
        scope.launch {
            runCatching { installer().install { _, _ -> } }
                .onFailure { Log.w("HanaSandbox", "runtime install failed", it) }
        }.also {
            running = it
            runCatching { context.startForegroundService(Intent(context, SandboxService::class.java)) }
                .onFailure { e -> Log.w("HanaSandbox", "cannot start the sandbox service", e) }
        }
    }

    /** The install in progress, null when none runs. */
    val current: Job? get() = synchronized(this) { running?.takeIf { it.isActive } }
}
