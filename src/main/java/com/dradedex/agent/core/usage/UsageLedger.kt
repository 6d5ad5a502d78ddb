package com.dradedex.agent.core.usage

import com.dradedex.agent.core.model.Usage
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** What a model call was for. */
@Serializable
enum class UsagePurpose { Main, Light, Vision, Other }

/** One model's use on one day. */
@Serializable
data class UsageRecord(
    val providerId: String,
    val model: String,
    val purpose: UsagePurpose,
    /** ISO date in the zone the call was made in. */
    val day: String,
    val input: Long = 0,
    val output: Long = 0,
    val cached: Long = 0,
    val calls: Long = 0,
    val callsWithoutUsage: Long = 0,
) {
    val key: UsageKey get() = UsageKey(providerId, model, purpose)
    val counts: UsageCounts get() = UsageCounts(input, output, cached, calls, callsWithoutUsage)
    val date: LocalDate get() = LocalDate.parse(day)
}

/** Tokens per model per day, kept in [file] (JSON) and summed by [UsageQuery]. */
class UsageLedger(
    private val file: File,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val keepDays: Long = 400,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private var records: MutableList<UsageRecord>? = null
    private val _version = MutableStateFlow(0)

    /** Goes up by one with every recorded call, so views know when to recount. */
    val version: StateFlow<Int> = _version.asStateFlow()

    private fun loaded(): MutableList<UsageRecord> = records ?: runCatching {
        if (!file.exists()) mutableListOf() else decoded(file)
    }.recoverCatching { decoded(File(file.path + ".tmp")) }
        .getOrElse { file.renameTo(File(file.path + ".bad")); mutableListOf() }.also { records = it }

    private fun decoded(f: File): MutableList<UsageRecord> =
        json.decodeFromString(ListSerializer(UsageRecord.serializer()), f.readText()).toMutableList()

    /** Adds one settled call of [key]; a null [usage] counts as a call without reported tokens. */
    @Synchronized
    fun record(key: UsageKey, usage: Usage?, atMs: Long = System.currentTimeMillis()) {
        val day = Instant.ofEpochMilli(atMs).atZone(zone()).toLocalDate()
        val list = loaded()
        val i = list.indexOfFirst { it.key == key && it.day == day.toString() }
        val add = UsageCounts.of(usage)
        val old = if (i >= 0) list[i].counts else UsageCounts()
        val sum = old + add
        val rec = UsageRecord(key.providerId, key.model, key.purpose, day.toString(), sum.input, sum.output, sum.cached, sum.calls, sum.callsWithoutUsage)
        if (i >= 0) list[i] = rec else list += rec
        val cutoff = day.minusDays(keepDays).toString()
        list.removeAll { it.day < cutoff }
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(UsageRecord.serializer()), list))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
        _version.value++
    }

    /** The totals of the last seven days, today included. */
    fun weekTotal(now: Instant = Instant.now()): UsageTotals {
        val to = now.atZone(zone()).toLocalDate()
        val from = to.minusDays(UsageRange.Week.days - 1)
        return snapshot().filter { !it.date.isBefore(from) && !it.date.isAfter(to) }
            .fold(UsageTotals()) { a, r -> a + r.counts }
    }

    /** Every record, oldest day first. */
    @Synchronized
    fun snapshot(): List<UsageRecord> = loaded().sortedBy { it.day }
}
