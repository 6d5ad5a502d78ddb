/*
 * Builds the developer settings page as one scaffold of labelled group cards, reading every value
 * from parameters and reporting each toggle through callbacks instead of holding state itself. The
 * caller owns the SpeedFlags, autonomy and grounding values and must pass back updated ones for
 * the switches to move. Speed and experiment switches come from DeveloperSwitches as DevSwitch
 * items, which SwitchGroup turns into rows whose change yields a whole new SpeedFlags for onSpeed.
 * Optional sections appear only when their inputs are non-null.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.core.agent.SpeedFlags
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageScaffold

// ─── Developer options ────────────────────────────────────────────────────────

val DEVELOPER_NOTE get() = tr(R.string.dev_note)

/** Developer options: autonomy, the latency flags grouped into default-path "Speed" switches and
 *  experiments, the optional grounding setting and the run-log rows. */
@Composable
fun DeveloperOptionsScreen(
    speed: SpeedFlags,
    onSpeed: (SpeedFlags) -> Unit,
    onBack: () -> Unit,
    autonomous: Boolean = false,
    onAutonomous: (Boolean) -> Unit = {},
    grounding: GroundingSetting? = null,
    onGrounding: (Boolean) -> Unit = {},
    /** Entry to the run-metrics view; the row is hidden when null. */
    onOpenRunStats: (() -> Unit)? = null,
) {
    PageScaffold(tr(R.string.settings_developer), onBack = onBack) {
        GroupLabel(AutonomyCopy.GROUP)
        GroupCard {
            // Tapping the row negates the current value, while the switch passes its new value
            // directly; both go to onAutonomous, so either way gives the same result.
            ListRow(
                title = AutonomyCopy.TITLE,
                subtitle = AutonomyCopy.SUBTITLE,
                first = true,
                onClick = { onAutonomous(!autonomous) },
                trailing = { HanaSwitch(autonomous, onAutonomous, Modifier.testTag("dev-autonomous")) },
            )
        }

        GroupLabel(tr(R.string.dev_speed))
        // Both switch groups read the same speed flags and report through the same onSpeed, so
        // each group's changes arrive as complete SpeedFlags values.
        SwitchGroup(DeveloperSwitches.speed(speed), onSpeed)

        GroupLabel(tr(R.string.dev_experiments))
        SwitchGroup(DeveloperSwitches.experimental(speed), onSpeed)

        // With the default null the grounding section, label included, is left out entirely.
        if (grounding != null) {
            GroupLabel(GroundingCopy.GROUP)
            GroupCard {
                ListRow(
                    title = GroundingCopy.TITLE,
                    subtitle = GroundingCopy.subtitle(grounding.model),
                    first = true,
                    onClick = { onGrounding(!grounding.verified) },
                    trailing = {
                        HanaSwitch(
                            grounding.verified,
                            onGrounding,
                            Modifier.testTag("dev-grounding-verified"),
                        )
                    },
                )
            }
        }

        GroupLabel(tr(R.string.dev_run_log))
        GroupCard {
            // The trace rows come first; the stats row after them does not set first.
            TraceSettingsRows()
            if (onOpenRunStats != null) {
                ListRow(
                    title = RunMetricsCopy.STATS_TITLE,
                    subtitle = RunMetricsCopy.STATS_SUBTITLE,
                    onClick = onOpenRunStats,
                    trailing = { Icon(Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(22.dp)) },
                )
            }
        }
        FooterNote(DEVELOPER_NOTE)
    }
}

/**
 * Renders one card of switch rows, where a row tap sends the inverse of checked and the switch
 * sends its own value, both through ds.change to onSpeed.
 */
@Composable
private fun SwitchGroup(switches: List<DevSwitch>, onSpeed: (SpeedFlags) -> Unit) {
    GroupCard {
        // Only index 0 gets first = true; an empty list leaves an empty card.
        switches.forEachIndexed { i, ds ->
            ListRow(
                title = ds.title,
                subtitle = ds.subtitle,
                first = i == 0,
                onClick = { onSpeed(ds.change(!ds.checked)) },
                trailing = { HanaSwitch(ds.checked, { onSpeed(ds.change(it)) }, Modifier.testTag("dev-${ds.id}")) },
            )
        }
    }
}
