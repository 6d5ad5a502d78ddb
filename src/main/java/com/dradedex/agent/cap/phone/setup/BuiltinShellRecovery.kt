package com.dradedex.agent.cap.phone.setup

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.cap.phone.shell.ShellCommandRunner
import com.dradedex.agent.core.shell.BuiltinShellControl
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.HelperRestorePolicy
import com.dradedex.agent.core.shell.RestoreWish
import com.dradedex.agent.settings.RecoverySettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Brings the accessibility service back when it is lost: the loss is recorded in [settings], and
 * when the user consented, the service is switched on again through a shell command over
 * Wireless debugging ([runner]), within [policy]'s retry limits. [unpair] forgets the pairing.
 */
class BuiltinShellRecovery(
    context: Context,
    private val runner: ShellCommandRunner,
    private val settings: RecoverySettings,
    private val control: BuiltinShellControl,
    private val policy: HelperRestorePolicy = HelperRestorePolicy(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val app = context.applicationContext
    private var job: Job? = null

    /** Whether the accessibility service is connected now. */
    val accessibility: StateFlow<Boolean> = ScreenAccessibility.instance
        .map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, ScreenAccessibility.instance.value != null)

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            var was = accessibility.value
            accessibility.collect { on ->
                if (was && !on) {
                    settings.recordA11yLoss(clock())
                    // The service may come back on its own (a rebind); give it the grace period.
                    delay(HelperRestorePolicy.GRACE_MS)
                    if (!accessibility.value) restore()
                }
                was = on
            }
        }
    }

    /** One restore of the accessibility service; true when the command ran. */
    suspend fun restore(): Boolean {
        val wish = RestoreWish(capsule = false, busy = false, consent = settings.consent.value, accessibility = true)
        val decision = policy.decide(wish, appBack = accessibility.value, now = clock())
        if (decision != HelperRestorePolicy.Decision.Restore) return false
        val me = ComponentName(app, ScreenAccessibility::class.java).flattenToString()
        val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').filter { it.isNotEmpty() && it != me }
        val services = (enabled + me).joinToString(":")
        val out = runner.run(
            "settings put secure enabled_accessibility_services '$services' && settings put secure accessibility_enabled 1",
        ) ?: return false
        settings.recordRestore(HelperRestart.Wireless)
        return out.isEmpty() || !out.contains("Exception")
    }

    /** Forgets this phone's pairing and the recovery consent; pairing must be done again. */
    suspend fun unpair() {
        settings.setConsent(false)
        control.stopDiscovery()
        (control as? BuiltinShellManager.Engine)?.forget()
    }
}
