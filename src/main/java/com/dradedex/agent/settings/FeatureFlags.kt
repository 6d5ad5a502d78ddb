package com.dradedex.agent.settings

import android.content.Context
import android.content.SharedPreferences
import com.dradedex.agent.capsule.CapsuleDock
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.capsule.DockSide
import com.dradedex.agent.core.agent.SpeedFlags
import com.dradedex.agent.core.cap.phone.OperatingPace
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** The app's small switches and preferences, kept in shared preferences. */
class FeatureFlags private constructor(private val prefs: SharedPreferences) {
    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)

    private fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun themeMode(): ThemeMode =
        ThemeMode.entries.firstOrNull { it.name == prefs.getString(THEME, null) } ?: ThemeMode.System

    fun setThemeMode(mode: ThemeMode) = prefs.edit().putString(THEME, mode.name).apply()

    /** The theme mode now and at every change. */
    fun themeModeChanges(): Flow<ThemeMode> = changes(THEME) { themeMode() }

    fun keepScreenOn(): Boolean = bool(KEEP_ON, false)

    fun setKeepScreenOn(on: Boolean) = put(KEEP_ON, on)

    /** Whether the app being operated is muted while a task runs. */
    fun muteTarget(): Boolean = bool(MUTE, true)

    fun setMuteTarget(on: Boolean) = put(MUTE, on)

    /** How many tasks may run at once. */
    fun parallelMax(): Int = prefs.getInt(PARALLEL_MAX, 2)

    fun setParallelMax(n: Int) = prefs.edit().putInt(PARALLEL_MAX, n.coerceAtLeast(1)).apply()

    fun runInBackground(): Boolean = bool(BACKGROUND, true)

    fun setRunInBackground(on: Boolean) = put(BACKGROUND, on)

    /** Whether the agent may change these preferences itself. */
    fun selfConfig(): Boolean = bool(SELF_CONFIG, false)

    fun setSelfConfig(on: Boolean) = put(SELF_CONFIG, on)

    fun pipTouchEnabled(): Boolean = bool(PIP_TOUCH, true)

    fun setPipTouchEnabled(on: Boolean) = put(PIP_TOUCH, on)

    fun edgePocketEnabled(): Boolean = bool(EDGE_POCKET, false)

    fun setEdgePocketEnabled(on: Boolean) = put(EDGE_POCKET, on)

    /** Whether other apps may start scheduled tasks by broadcast. */
    fun externalBroadcastEnabled(): Boolean = bool(EXTERNAL_BROADCAST, false)

    fun setExternalBroadcastEnabled(on: Boolean) = put(EXTERNAL_BROADCAST, on)

    /** The capsule card's height as a fraction of the screen. */
    fun capsuleCardFraction(): Float = prefs.getFloat(CARD_FRACTION, 0.5f)

    fun setCapsuleCardFraction(f: Float) = prefs.edit().putFloat(CARD_FRACTION, f).apply()

    /** The screen edge the capsule docks to. */
    internal fun capsuleDock(): CapsuleDock = CapsuleDock(
        DockSide.entries.firstOrNull { it.name == prefs.getString(DOCK, null) } ?: DockSide.Right,
        prefs.getFloat(DOCK_FRACTION, 0f),
    )

    internal fun setCapsuleDock(dock: CapsuleDock) =
        prefs.edit().putString(DOCK, dock.side.name).putFloat(DOCK_FRACTION, dock.fraction).apply()

    /** How fast the agent works the phone. */
    fun operatingPace(): OperatingPace =
        OperatingPace.entries.firstOrNull { it.name == prefs.getString(PACE, null) } ?: OperatingPace.DEFAULT

    fun setOperatingPace(pace: OperatingPace) = prefs.edit().putString(PACE, pace.name).apply()

    /** When the floating capsule shows. */
    fun capsuleMode(): CapsuleMode =
        CapsuleMode.entries.firstOrNull { it.name == prefs.getString(CAPSULE_MODE, null) } ?: CapsuleMode.DEFAULT

    fun setCapsuleMode(mode: CapsuleMode) = prefs.edit().putString(CAPSULE_MODE, mode.name).apply()

    fun capsuleModeChanges(): Flow<CapsuleMode> = changes(CAPSULE_MODE) { capsuleMode() }

    /** The speed levers; a stored spec that no longer parses reads as all off. */
    fun speedFlags(): SpeedFlags = runCatching { SpeedFlags.parse(prefs.getString(SPEED, "").orEmpty()) }.getOrDefault(SpeedFlags.OFF)

    fun setSpeed(flags: SpeedFlags) = prefs.edit().putString(SPEED, flags.describe()).apply()

    private fun <T> changes(key: String, read: () -> T): Flow<T> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, k -> if (k == key) trySend(read()) }
        trySend(read())
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    companion object {
        private const val THEME = "theme_mode"
        private const val KEEP_ON = "keep_screen_on"
        private const val MUTE = "mute_target"
        private const val PARALLEL_MAX = "parallel_max"
        private const val BACKGROUND = "run_in_background"
        private const val SELF_CONFIG = "self_config"
        private const val PIP_TOUCH = "pip_touch"
        private const val EDGE_POCKET = "edge_pocket"
        private const val EXTERNAL_BROADCAST = "external_broadcast"
        private const val CARD_FRACTION = "capsule_card_fraction"
        private const val SPEED = "speed_flags"
        private const val DOCK = "capsule_dock"
        private const val DOCK_FRACTION = "capsule_dock_fraction"
        private const val CAPSULE_MODE = "capsule_mode"
        private const val PACE = "operating_pace"

        @Volatile
        private var instance: FeatureFlags? = null

        fun get(context: Context): FeatureFlags = instance ?: synchronized(this) {
            instance ?: FeatureFlags(context.applicationContext.getSharedPreferences("feature_flags", Context.MODE_PRIVATE))
                .also { instance = it }
        }
    }
}
