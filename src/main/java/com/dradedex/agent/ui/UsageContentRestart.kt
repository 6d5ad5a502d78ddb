/*
 * Forwards a usage screen's report, preset, date, pick and callbacks unchanged to UsageContent.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.core.usage.UsageReport
import java.time.LocalDate

/**
 * Recomposes [UsageContent] with the arguments it was last called with.
 */
@Composable
internal fun UsageContentRestart(
    report: UsageReport,
    preset: UsagePreset,
    date: LocalDate,
    pick: String?,
    onPick: (UsagePreset) -> Unit,
    onClear: () -> Unit,
    onSelect: (String?) -> Unit,
    onReset: () -> Unit,
) {
    // The arguments are positional, so their order must match UsageContent's parameter list.
    UsageContent(report, preset, date, pick, onPick, onClear, onSelect, onReset)
}
