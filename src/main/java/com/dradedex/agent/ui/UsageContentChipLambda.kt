/*
 * Shows a horizontally scrolling row of provider filter chips led by an all-providers chip, then
 * one rank row per model for the current pick. Chip taps report a provider id, or null for all,
 * through onSelect, and the caller feeds the pick back in.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.usage.UsageReport
import com.dradedex.agent.ui.theme.HanaColors

/**
 * Provider filter chips (sorted by their order), followed by the model ranking
 * for the picked provider.
 */
@Composable
internal fun UsageContentChipLambda(
    report: UsageReport,
    pick: String?,
    onSelect: (String?) -> Unit,
    colors: HanaColors,
) {
    val modelRows = UsageCopy.modelRanking(report, pick)
    // The largest model token total, raised to at least 1 so the fraction never divides by zero.
    // An empty list also gives 1. Totals 200 and 50 give fractions 1.0 and 0.25.
    val modelPeak = (modelRows.maxOfOrNull { it.model.totals.tokens } ?: 1L).coerceAtLeast(1L)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        UsageChip(label = UsageCopy.ALL, selected = pick == null, onClick = { onSelect(null) }, tag = "usage-chip-all")
        // Sorting by order only affects chip layout; the model rows below keep the ranking's
        // order.
        report.providers.sortedBy { it.order }.forEach { p ->
            UsageChip(label = p.name, selected = pick == p.id, onClick = { onSelect(p.id) }, deleted = p.deleted, tag = "usage-chip-${p.id}")
        }
    }
    // No onClick is passed, and the tag joins provider id and model name.
    modelRows.forEach { ranked ->
        RankRow(
            label = ranked.model.model,
            isModel = true,
            deleted = false,
            color = seriesColor(colors, ranked.provider),
            fraction = ranked.model.totals.tokens.toFloat() / modelPeak,
            tokens = ranked.model.totals.tokens,
            share = ranked.share,
            tag = "usage-rank-model-${ranked.provider.id}-${ranked.model.model}",
        )
    }
}
