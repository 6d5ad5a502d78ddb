package com.dradedex.agent.core.usage

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The span a usage report covers, ending today. */
enum class UsageRange(val days: Long) { Week(7), Month(30) }

/** Summed counters. */
data class UsageTotals(val input: Long = 0, val output: Long = 0, val cached: Long = 0, val calls: Long = 0) {
    val tokens: Long get() = input + output

    operator fun plus(c: UsageCounts) = UsageTotals(input + c.input, output + c.output, cached + c.cached, calls + c.calls)
}

/** One provider's share of a report; [deleted] when it is no longer configured. */
data class ProviderUsage(
    val id: String,
    val name: String,
    val order: Int,
    val deleted: Boolean,
    val totals: UsageTotals,
    /** Fraction of all tokens in the range. */
    val share: Float,
)

data class ModelUsage(val providerId: String, val model: String, val totals: UsageTotals)

/** Usage in one range: per provider (most tokens first), per model and per day. */
data class UsageReport(
    val range: UsageRange,
    val from: LocalDate,
    val to: LocalDate,
    val providers: List<ProviderUsage>,
    val models: List<ModelUsage>,
    val days: List<UsageBucket>,
) {
    val totals: UsageTotals get() = providers.fold(UsageTotals()) { a, p -> UsageTotals(a.input + p.totals.input, a.output + p.totals.output, a.cached + p.totals.cached, a.calls + p.totals.calls) }
}

object UsageQuery {
    /**
     * Sums [records] over the [range] ending on [now]'s day in [zone]. [names] maps configured
     * provider ids to names, in the configured order; ids not in it are listed as deleted.
     */
    fun report(
        records: List<UsageRecord>,
        range: UsageRange,
        now: Instant,
        zone: ZoneId,
        names: Map<String, String>,
    ): UsageReport {
        val to = now.atZone(zone).toLocalDate()
        val from = to.minusDays(range.days - 1)
        val inRange = records.filter { val d = it.date; !d.isBefore(from) && !d.isAfter(to) }
        val all = inRange.fold(UsageTotals()) { a, r -> a + r.counts }.tokens
        val order = names.keys.toList()
        val providers = inRange.groupBy { it.providerId }.map { (id, rs) ->
            val totals = rs.fold(UsageTotals()) { a, r -> a + r.counts }
            ProviderUsage(
                id = id,
                name = names[id] ?: id,
                order = order.indexOf(id).takeIf { it >= 0 } ?: (order.size + id.hashCode().and(0xffff)),
                deleted = id !in names,
                totals = totals,
                share = if (all == 0L) 0f else totals.tokens.toFloat() / all,
            )
        }.sortedByDescending { it.totals.tokens }
        val models = inRange.groupBy { it.providerId to it.model }.map { (k, rs) ->
            ModelUsage(k.first, k.second, rs.fold(UsageTotals()) { a, r -> a + r.counts })
        }.sortedByDescending { it.totals.tokens }
        val days = (0 until range.days).map { i ->
            val d = from.plusDays(i)
            val rs = inRange.filter { it.date == d }
            UsageBucket(
                start = d.atStartOfDay(),
                tokens = rs.sumOf { it.input + it.output },
                byProvider = rs.groupBy { it.providerId }.mapValues { (_, v) -> v.sumOf { it.input + it.output } },
                lastDay = d,
            )
        }
        return UsageReport(range, from, to, providers, models, days)
    }
}
