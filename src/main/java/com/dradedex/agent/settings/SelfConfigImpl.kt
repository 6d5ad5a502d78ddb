/*
 * Exposes a fixed set of device preferences to the agent as key/value options and writes changes
 * back through FeatureFlags. options reads each preference's current value from the flags and
 * shows it as a lowercase string beside its allowed values. set takes the same keys, parses the
 * value into an enum entry or a boolean, and calls the matching flag setter. Errors come back as
 * short strings instead of being thrown; null means the change was applied.
 */
package com.dradedex.agent.settings

import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.core.cap.phone.OperatingPace
import com.dradedex.agent.core.settings.SelfConfig

/**
 * Lets the agent list a few small device preferences and change them, applied through [FeatureFlags].
 */
class SelfConfigImpl(private val flags: FeatureFlags) : SelfConfig {

    override fun options(): List<SelfConfig.Option> = listOf(
        SelfConfig.Option(KEY_PACE, "操作节奏", flags.operatingPace().name.lowercase(), listOf("fast", "standard", "human")),
        SelfConfig.Option(KEY_MUTE, "干活时把被操作的 App 静音", onOff(flags.muteTarget()), ON_OFF),
        SelfConfig.Option(KEY_THEME, "外观", flags.themeMode().name.lowercase(), listOf("system", "light", "dark")),
        SelfConfig.Option(KEY_CAPSULE, "悬浮胶囊", flags.capsuleMode().name.lowercase(), listOf("off", "duringtasks", "always")),
        SelfConfig.Option(KEY_KEEP_ON, "干活时屏幕常亮", onOff(flags.keepScreenOn()), ON_OFF),
    )

    /** Returns null on success, or a short error message. */
    override fun set(key: String, value: String): String? {
        // Trimming and lowercasing lets input like " ON " match parseOnOff's lowercase literals;
        // the enum lookups below ignore case anyway.
        val v = value.trim().lowercase()
        return when (key) {
            KEY_MUTE -> setBool(v) { flags.setMuteTarget(it) }
            KEY_PACE -> {
                // Matches on enum entry names, so "Fast" and "fast" pick the same entry; an
                // unknown name returns the hint before any flag is touched.
                val pace = OperatingPace.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }
                    ?: return "operating pace is one of fast, standard, human"
                flags.setOperatingPace(pace)
                null
            }
            KEY_THEME -> {
                val mode = ThemeMode.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }
                    ?: return "appearance is one of system, light, dark"
                flags.setThemeMode(mode)
                null
            }
            KEY_CAPSULE -> {
                val mode = CapsuleMode.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }
                    ?: return "capsule is one of off, duringtasks, always"
                flags.setCapsuleMode(mode)
                null
            }
            KEY_KEEP_ON -> setBool(v) { flags.setKeepScreenOn(it) }
            else -> "there is no such setting"
        }
    }

    /** Applies an on/off [value] through [apply], or returns its error message. */
    private fun setBool(value: String, apply: (Boolean) -> Unit): String? {
        val on = parseOnOff(value) ?: return ON_OFF_HINT
        apply(on)
        return null
    }

    /**
     * Accepts three spellings per state, e.g. "yes" gives true and "no" gives false; anything else
     * gives null, which setBool turns into ON_OFF_HINT.
     */
    private fun parseOnOff(value: String): Boolean? = when (value) {
        "on", "true", "yes" -> true
        "off", "false", "no" -> false
        else -> null
    }

    /**
     * Uses the same on/off words that ON_OFF offers and parseOnOff accepts.
     */
    private fun onOff(value: Boolean): String = if (value) "on" else "off"

    private companion object {
        const val KEY_MUTE = "mute_apps"
        const val KEY_PACE = "operating_pace"
        const val KEY_THEME = "appearance"
        const val KEY_CAPSULE = "capsule"
        const val KEY_KEEP_ON = "keep_screen_on"
        const val ON_OFF_HINT = "value is on or off"
        val ON_OFF = listOf("on", "off")
    }
}
