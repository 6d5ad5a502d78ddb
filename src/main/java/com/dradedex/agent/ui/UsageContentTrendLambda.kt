package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.core.usage.UsageReport
import java.time.LocalDate

/**
 * Trend section content: draws [TrendChart] for the report, the picked provider and today.
 */
@Composable
internal fun UsageContentTrendLambda(
    report: UsageReport,
    pick: String?,
    today: LocalDate,
) {
    // Named arguments keep report, pick and today bound correctly whatever TrendChart's parameter
    // order is.
    TrendChart(report = report, pick = pick, today = today)
}
