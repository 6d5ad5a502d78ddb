package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.usage.UsageReport
import com.dradedex.agent.ui.theme.HanaColors

/**
 * Provider ranking: one [RankRow] per provider, scaled to the largest token total.
 * Tapping a row selects that provider, or clears the selection if it is already picked.
 */
@Composable
internal fun UsageContentRankLambda(
    report: UsageReport,
    colors: HanaColors,
    pick: String?,
    onSelect: (String?) -> Unit,
) {
    // maxOf throws on an empty provider list, so report.providers must be non-empty here. The
    // floor of 1 prevents division by zero when every total is 0, e.g. totals 500 and 2000 give
    // fractions 0.25 and 1.0.
    val peak = report.providers.maxOf { it.totals.tokens }.coerceAtLeast(1L)
    Column(
        modifier = Modifier.padding(top = 6.dp),
    ) {
        // Rows follow report.providers order. Other rows dim while one provider is picked, and
        // tapping the picked row sends null.
        report.providers.forEach { p ->
            RankRow(
                label = UsageCopy.providerName(p),
                isModel = false,
                deleted = p.deleted,
                color = seriesColor(colors, p),
                fraction = p.totals.tokens.toFloat() / peak,
                tokens = p.totals.tokens,
                share = p.share,
                dimmed = pick != null && pick != p.id,
                selected = pick == p.id,
                onClick = { onSelect(if (pick == p.id) null else p.id) },
                tag = "usage-rank-provider-${p.id}",
            )
        }
    }
}
