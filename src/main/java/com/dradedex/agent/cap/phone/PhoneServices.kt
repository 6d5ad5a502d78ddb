package com.dradedex.agent.cap.phone

import android.content.Context
import com.dradedex.agent.cap.phone.setup.BuiltinShellManager
import com.dradedex.agent.cap.phone.setup.BuiltinShellRecovery
import com.dradedex.agent.cap.phone.setup.PairingCoordinator
import com.dradedex.agent.cap.phone.setup.PhoneSetupPrompt
import com.dradedex.agent.cap.phone.shell.BuiltinShellConnection
import com.dradedex.agent.cap.phone.shell.HelperHub
import com.dradedex.agent.cap.phone.shell.SharedShell
import com.dradedex.agent.core.shell.BuiltinShellControl
import com.dradedex.agent.settings.RecoverySettings

/**
 * The services the phone's shell-facing parts share: ONE [HelperHub] and ONE
 * shell manager per process, plus the recovery, pairing and setup-prompt
 * pieces built on top of them. Reached through [of] from an Application that
 * implements [Owner].
 */
@Suppress("UNUSED")
class PhoneServices(context: Context) {

    /**
     * The application context, so services that live for the whole process never keep an Activity
     * alive.
     */
    private val app = context.applicationContext

    // One hub + one shell manager; the manager reads the current recovery
    // consent when it needs it.
    val hub = HelperHub(app)
    val shellManager = BuiltinShellManager(app, hub) {
        // Read on each call, not captured. The lazy delegate behind recoverySettings is set up
        // after shellManager in declaration order, so this lambda must not run while
        // BuiltinShellManager is still being constructed.
        recoverySettings.consent.value
    }

    /** Recovery consent settings, built lazily from their own preferences. */
    val recoverySettings: RecoverySettings by lazy { RecoverySettings(RecoverySettings.prefs(app)) }

    /** Recovery over the shell manager's shared command runner. */
    val recovery: BuiltinShellRecovery by lazy { BuiltinShellRecovery(app, shellManager.commandRunner, recoverySettings, shellControl) }

    // Each new binding asks the shell manager to bring its shell up first.
    val sharedShell = SharedShell { BuiltinShellConnection(hub) { shellManager.need() } }

    /** Pairing, driven through the [shellControl] view of the engine. */
    val pairing: PairingCoordinator by lazy { PairingCoordinator(app, shellControl) }

    val setupPrompt: PhoneSetupPrompt = PhoneSetupPrompt(app)

    /** The shell manager's engine seen as a [BuiltinShellControl]. */
    val shellControl: BuiltinShellControl
        get() = shellManager.engine as BuiltinShellControl

    /** Implemented by the Application to hand out its [PhoneServices]. */
    interface Owner {
        val phone: PhoneServices
    }

    companion object {
        /** How any phone surface reaches the shared services. */
        fun of(context: Context): PhoneServices {
            // Any Activity or Service context resolves to the one Application, so every caller
            // reaches the same Owner.
            val app = context.applicationContext
            // Throws IllegalStateException when the Application does not implement Owner. Past
            // this check app is smart-cast, which allows app.phone below.
            check(app is Owner) {
                "the Application (${app.javaClass.name}) must implement " +
                        "PhoneServices.Owner to give the phone's shared services"
            }
            return app.phone
        }
    }
}
