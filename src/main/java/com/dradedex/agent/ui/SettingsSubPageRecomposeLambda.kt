/*
 * Holds one full set of during-work settings values and callbacks and, when invoked as a
 * composable, forwards them by name to DuringWorkScreen, renaming pace to operatingPace and onPace
 * to onOperatingPace. Because every field is fixed at construction, a toggle shows its new state
 * only once the caller builds a new instance from updated values.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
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
) {
    /**
     * Named arguments keep the forwarding correct even though their order differs from the
     * constructor's parameter order.
     */
    @Composable
    operator fun invoke() {
        DuringWorkScreen(
            keepScreenOn = keepScreenOn,
            onKeepScreenOn = onKeepScreenOn,
            muteTarget = muteTarget,
            onMuteTarget = onMuteTarget,
            parallel = parallel,
            onParallelMax = onParallelMax,
            onBack = onBack,
            operatingPace = pace,
            onOperatingPace = onPace,
            selfConfig = selfConfig,
            onSelfConfig = onSelfConfig,
            runInBackground = runInBackground,
            onRunInBackground = onRunInBackground,
            pipTouchEnabled = pipTouchEnabled,
            onPipTouchEnabled = onPipTouchEnabled,
        )
    }
}
