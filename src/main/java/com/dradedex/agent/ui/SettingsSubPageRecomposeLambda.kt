package com.dradedex.agent.ui

import androidx.compose.runtime.Composer
import com.dradedex.agent.core.cap.phone.OperatingPace

// Re-runs the settings sub page with the values it was first composed with.
class SettingsSubPageRecomposeLambda(
    private val runInBackground: Boolean,
    private val onRunInBackground: (Boolean) -> Unit,
    private val keepScreenOn: Boolean,
    private val onKeepScreenOn: (Boolean) -> Unit,
    private val parallel: ParallelSetting?,
    private val onParallelMax: (Int) -> Unit,
    private val onBack: () -> Unit,
    private val pace: OperatingPace,
    private val onPace: (OperatingPace) -> Unit,
    private val muteTarget: Boolean,
    private val onMuteTarget: (Boolean) -> Unit,
    private val pipTouchEnabled: Boolean,
    private val onPipTouchEnabled: (Boolean) -> Unit,
    private val selfConfig: Boolean,
    private val onSelfConfig: (Boolean) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to redraw the sub page. Every field goes back exactly as captured, so a
     * changed setting only appears once a new instance is built with the new value.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments must stay in this order to match `settingsSubPagesContent$lambda$6`. Only the
        // composer and changedFlags come from the current call.
        `settingsSubPagesContent$lambda$6`(
            runInBackground,
            onRunInBackground,
            keepScreenOn,
            onKeepScreenOn,
            parallel,
            onParallelMax,
            onBack,
            pace,
            onPace,
            muteTarget,
            onMuteTarget,
            pipTouchEnabled,
            onPipTouchEnabled,
            selfConfig,
            onSelfConfig,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags,
        )
    }
}
