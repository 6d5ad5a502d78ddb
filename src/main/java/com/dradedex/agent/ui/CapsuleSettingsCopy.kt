/*
 * Supplies the capsule settings screen's strings through tr(): four fixed texts as getters, plus a
 * short label and a longer detail line for each CapsuleMode.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.i18n.tr

/**
 * User-visible copy for the capsule settings, looked up on each access.
 */
internal object CapsuleSettingsCopy {
    val TITLE: String get() = tr(R.string.capsule_settings_title)
    val SUBTITLE: String get() = tr(R.string.capsule_settings_sub)
    val FOOTNOTE: String get() = tr(R.string.capsule_settings_foot)
    val BACKGROUND: String get() = tr(R.string.capsule_settings_background)

    /**
     * A when expression without else must cover every CapsuleMode, so a new mode will not compile
     * until it gets a label here.
     */
    fun label(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> tr(R.string.capsule_mode_off)
        CapsuleMode.DuringTasks -> tr(R.string.capsule_mode_tasks)
        CapsuleMode.Always -> tr(R.string.capsule_mode_always)
    }

    /**
     * Mirrors label() mode for mode, giving each mode its longer description.
     */
    fun detail(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> tr(R.string.capsule_mode_off_detail)
        CapsuleMode.DuringTasks -> tr(R.string.capsule_mode_tasks_detail)
        CapsuleMode.Always -> tr(R.string.capsule_mode_always_detail)
    }
}
