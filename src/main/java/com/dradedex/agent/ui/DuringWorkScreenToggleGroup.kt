/*
 * Builds the column content for the during-work settings: four icon rows for background running,
 * keeping the screen on, muting the target and picture-in-picture touch, then an optional parallel
 * row. Each value and callback is fixed when the group is constructed, so the group renders a
 * snapshot, and changes reach the screen only through the callbacks and a caller composing a new
 * instance. Every row has two input paths to the same callback: the row click sends the negated
 * stored value, and the nested switch sends whatever its HanaSwitch reports. The nested switch
 * classes supply the trailing RowScope content of each row.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.theme.HanaIcons

// Rows of the "during work" group; tapping a row flips its switch.
internal class DuringWorkScreenToggleGroup(
    private val onRunInBackground: (Boolean) -> Unit,
    private val runInBackground: Boolean,
    private val onKeepScreenOn: (Boolean) -> Unit,
    private val keepScreenOn: Boolean,
    private val onMuteTarget: (Boolean) -> Unit,
    private val muteTarget: Boolean,
    private val onPipTouchEnabled: (Boolean) -> Unit,
    private val pipTouchEnabled: Boolean,
    private val parallel: ParallelSetting?,
    private val onParallelMax: (Int) -> Unit,
) {
    /**
     * The caller invokes this with a ColumnScope receiver; the strings are read inside the lambda
     * because stringResource can only be called during composition.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        val moon = HanaIcons.Moon
        val runInBackgroundTitle = stringResource(R.string.settings_run_in_background)
        val runInBackgroundSub = stringResource(R.string.settings_run_in_background_sub)
        ListRow(
            moon,
            runInBackgroundTitle,
            runInBackgroundSub,
            true,
            onClick = { onRunInBackground(!runInBackground) },
        ) {
            // content(this) runs the switch lambda with the ListRow slot's RowScope as its
            // receiver; this first row also passes a positional true that the later rows leave to
            // ListRow's default.
            RunInBackgroundSwitch(runInBackground, onRunInBackground).content(this)
        }
        val sun = HanaIcons.Sun
        val keepOnTitle = stringResource(R.string.settings_keep_on)
        val keepOnSub = stringResource(R.string.settings_keep_on_sub)
        ListRow(
            sun,
            keepOnTitle,
            keepOnSub,
            onClick = { onKeepScreenOn(!keepScreenOn) },
        ) {
            KeepScreenOnSwitch(keepScreenOn, onKeepScreenOn).content(this)
        }
        val mute = HanaIcons.Mute
        val muteTitle = stringResource(R.string.settings_mute)
        val muteSub = stringResource(R.string.settings_mute_sub)
        ListRow(
            mute,
            muteTitle,
            muteSub,
            onClick = { onMuteTarget(!muteTarget) },
        ) {
            MuteTargetSwitch(muteTarget, onMuteTarget).content(this)
        }
        val screens = HanaIcons.Screens
        val pipTouchTitle = stringResource(R.string.settings_pip_touch)
        val pipTouchSub = stringResource(R.string.settings_pip_touch_sub)
        ListRow(
            screens,
            pipTouchTitle,
            pipTouchSub,
            onClick = { onPipTouchEnabled(!pipTouchEnabled) },
        ) {
            PipTouchSwitch(pipTouchEnabled, onPipTouchEnabled).content(this)
        }
        if (parallel != null) {
            // A null parallel setting drops the row entirely, so onParallelMax is not called from
            // this group in that case.
            ParallelRow(parallel, onParallelMax)
        }
    }

    /**
     * Each switch class below follows one pattern: a stored value, its callback, and its own test
     * tag so UI tests can find that particular switch.
     */
    internal class RunInBackgroundSwitch(
        private val runInBackground: Boolean,
        private val onRunInBackground: (Boolean) -> Unit,
    ) {
        val content: @Composable RowScope.() -> Unit = {
            HanaSwitch(runInBackground, onRunInBackground, Modifier.testTag("work-run-in-background"))
        }
    }

    internal class KeepScreenOnSwitch(
        private val keepScreenOn: Boolean,
        private val onKeepScreenOn: (Boolean) -> Unit,
    ) {
        val content: @Composable RowScope.() -> Unit = {
            HanaSwitch(keepScreenOn, onKeepScreenOn, Modifier.testTag("work-keep-screen-on"))
        }
    }

    internal class MuteTargetSwitch(
        private val muteTarget: Boolean,
        private val onMuteTarget: (Boolean) -> Unit,
    ) {
        val content: @Composable RowScope.() -> Unit = {
            HanaSwitch(muteTarget, onMuteTarget, Modifier.testTag("work-mute-target"))
        }
    }

    internal class PipTouchSwitch(
        private val pipTouchEnabled: Boolean,
        private val onPipTouchEnabled: (Boolean) -> Unit,
    ) {
        val content: @Composable RowScope.() -> Unit = {
            HanaSwitch(pipTouchEnabled, onPipTouchEnabled, Modifier.testTag("work-pip-touch"))
        }
    }
}
