package com.dradedex.agent.settings

import android.content.Context
import android.content.SharedPreferences
import com.dradedex.agent.core.shell.HelperRestart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Helper recovery: whether the user consented to Hana bringing the helper (and with it the
 * accessibility service) back on its own, how it was last brought back, and when accessibility
 * was last lost.
 */
class RecoverySettings(private val prefs: SharedPreferences) {
    private val _consent = MutableStateFlow(prefs.getBoolean(CONSENT, false))
    val consent: StateFlow<Boolean> = _consent.asStateFlow()

    private val _lastRestore = MutableStateFlow(
        prefs.getString(LAST_RESTORE, null)?.let { name -> HelperRestart.entries.firstOrNull { it.name == name } },
    )
    /** The way the helper was last brought back; null before the first restore. */
    val lastRestore: StateFlow<HelperRestart?> = _lastRestore.asStateFlow()

    private val _lastA11yLoss = MutableStateFlow(prefs.getLong(LAST_A11Y_LOSS, 0L).takeIf { it > 0L })
    /** Wall-clock millis when the accessibility service was last lost; null if never. */
    val lastA11yLoss: StateFlow<Long?> = _lastA11yLoss.asStateFlow()

    fun setConsent(on: Boolean) {
        prefs.edit().putBoolean(CONSENT, on).apply()
        _consent.value = on
    }

    fun recordRestore(way: HelperRestart) {
        prefs.edit().putString(LAST_RESTORE, way.name).apply()
        _lastRestore.value = way
    }

    fun recordA11yLoss(atMs: Long) {
        prefs.edit().putLong(LAST_A11Y_LOSS, atMs).apply()
        _lastA11yLoss.value = atMs
    }

    companion object {
        private const val CONSENT = "consent"
        private const val LAST_RESTORE = "last_restore"
        private const val LAST_A11Y_LOSS = "last_a11y_loss"

        /** The preferences file these settings live in. */
        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("recovery", Context.MODE_PRIVATE)
    }
}
