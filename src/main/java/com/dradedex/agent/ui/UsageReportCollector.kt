/*
 * Builds a usage report from the ledger's records, the given range and zone and the current
 * instant, passing a map from each configured provider's id to its name.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.State

import com.dradedex.agent.core.usage.UsageLedger
import com.dradedex.agent.core.usage.UsageQuery
import com.dradedex.agent.core.usage.UsageRange
import com.dradedex.agent.core.usage.UsageReport
import com.dradedex.agent.settings.Provider

import java.time.Instant
import java.time.ZoneId

/**
 * Current usage, with provider ids mapped to the names of the configured providers.
 */
internal fun collectUsageReport(
    ledger: UsageLedger,
    range: UsageRange,
    zone: ZoneId,
    live: State<List<Provider>>,
): UsageReport {
    val records = ledger.snapshot()
    val nowMs = Instant.now()
    // The map is built from live.value as it stands at this call.
    return UsageQuery.report(
        records,
        range,
        nowMs,
        zone,
        live.value.associate { it.id to it.name },
    )
}
