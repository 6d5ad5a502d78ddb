package com.dradedex.agent.cap.sandbox

import android.content.Context
import android.os.Build
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sandbox's install progress and status, kept in preferences so a later start resumes an
 * interrupted install ([completedStep]) and knows a broken one.
 */
class SandboxState(
    context: Context,
    private val abis: () -> List<String> = { Build.SUPPORTED_ABIS.toList() },
) {
    private val prefs = context.getSharedPreferences("sandbox_state", Context.MODE_PRIVATE)

    private val _status = MutableStateFlow(derived())
    val status: StateFlow<SandboxStatus> = _status.asStateFlow()

    /** Whether commands may go online; a Ready status carries it too. */
    var networkAllowed: Boolean
        get() = prefs.getBoolean(K_NET, false)
        set(v) {
            prefs.edit().putBoolean(K_NET, v).apply()
            (_status.value as? SandboxStatus.Ready)?.let { _status.value = SandboxStatus.Ready(v) }
        }

    /** Why the runner could not isolate system calls (no seccomp filter), or null. */
    val isolationIssue: String? get() = prefs.getString(K_ISOLATION, null)

    /** The bundle version the last completed step was made at. */
    val installedVersion: String? get() = prefs.getString(K_VERSION, null)

    fun completedStep(): InstallStep? =
        prefs.getString(K_STEP, null)?.let { n -> InstallStep.entries.firstOrNull { it.name == n } }

    fun markStep(step: InstallStep, version: String) {
        prefs.edit().putString(K_STEP, step.name).putString(K_VERSION, version).commit()
    }

    /** An install is at [step] ([percent]); a previous failure no longer stands. */
    fun installing(step: String, percent: Int) {
        prefs.edit().remove(K_BROKEN).commit()
        _status.value = SandboxStatus.Installing(step, percent)
    }

    fun markBroken(reason: String) {
        prefs.edit().putString(K_BROKEN, reason).commit()
        _status.value = SandboxStatus.Broken(reason)
    }

    fun recordIsolation(reason: String?) {
        prefs.edit().apply { if (reason == null) remove(K_ISOLATION) else putString(K_ISOLATION, reason) }.commit()
    }

    /** A reset began: every step marker and failure is dropped. */
    fun resetting() {
        prefs.edit().remove(K_STEP).remove(K_VERSION).remove(K_BROKEN).remove(K_ISOLATION).commit()
        _status.value = SandboxStatus.NotInstalled
    }

    /** An install or reset ended: the status follows from what is recorded. */
    fun cleared() {
        _status.value = derived()
    }

    private fun derived(): SandboxStatus {
        if ("arm64-v8a" !in abis()) return SandboxStatus.Unsupported(Build.SUPPORTED_ABIS.joinToString())
        prefs.getString(K_BROKEN, null)?.let { return SandboxStatus.Broken(it) }
        return if (completedStep() == InstallStep.Done) SandboxStatus.Ready(networkAllowed)
        else SandboxStatus.NotInstalled
    }

    companion object {
        private const val K_STEP = "step"
        private const val K_VERSION = "version"
        private const val K_BROKEN = "broken"
        private const val K_NET = "network"
        private const val K_ISOLATION = "isolation"

        @Volatile private var fallback: SandboxState? = null

        /** The application's state; one per process. */
        fun get(context: Context): SandboxState {
            val app = context.applicationContext
            (app as? SandboxOwner)?.let { return it.sandboxState }
            return fallback ?: synchronized(this) { fallback ?: SandboxState(app).also { fallback = it } }
        }
    }
}
