package com.dradedex.agent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.usage.ModelUsage
import com.dradedex.agent.core.usage.ProviderUsage
import com.dradedex.agent.core.usage.UsageLedger
import com.dradedex.agent.core.usage.UsageRange
import com.dradedex.agent.core.usage.UsageReport
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.SegmentedControl
import com.dradedex.agent.ui.components.SubPage
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow

/** The span the usage page shows. */
enum class UsagePreset(val range: UsageRange) { Week(UsageRange.Week), Month(UsageRange.Month) }

/** Wording of the usage page and its settings row. */
object UsageCopy {
    const val TITLE = "Usage"
    const val ALL = "All"
    const val TREND = "Daily tokens"
    const val PROVIDERS = "Providers"
    const val MODELS = "Models"
    const val EMPTY = "No model calls in this period."
    const val CLEAR = "Show all providers"
    const val DELETED = "removed"

    /** A model's row in the ranking, with its provider and its share of the shown total. */
    data class RankedModel(val model: ModelUsage, val provider: ProviderUsage, val share: Double)

    fun presetLabel(p: UsagePreset): String = when (p) {
        UsagePreset.Week -> "7 days"
        UsagePreset.Month -> "30 days"
    }

    fun providerName(p: ProviderUsage): String = if (p.deleted) "${p.name} ($DELETED)" else p.name

    /** Models of the [pick]ed provider (or of all providers), most tokens first. */
    fun modelRanking(report: UsageReport, pick: String?): List<RankedModel> {
        val byId = report.providers.associateBy { it.id }
        val rows = report.models.filter { pick == null || it.providerId == pick }
        val total = rows.sumOf { it.totals.tokens }
        return rows.mapNotNull { m ->
            val p = byId[m.providerId] ?: return@mapNotNull null
            RankedModel(m, p, if (total == 0L) 0.0 else m.totals.tokens.toDouble() / total)
        }.sortedByDescending { it.model.totals.tokens }
    }

    /** Token count in short form: 950, 12.3K, 4.5M. */
    fun tokens(n: Long): String = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 1_000 -> "%.1fK".format(n / 1_000.0)
        else -> n.toString()
    }

    /** The settings row's value for this week's tokens; null when none were used. */
    fun settingsValue(tokens: Long): String? = if (tokens <= 0) null else "${tokens(tokens)} tokens this week"

    fun share(share: Double): String = "${(share * 100).toInt()}%"
}

private val SERIES = listOf(0xFF4F7CFFL, 0xFF22A67AL, 0xFFE0873AL, 0xFFB35CD6L, 0xFFD64F6AL, 0xFF3AB3C8L)

/** A provider's colour in the chart and the rankings (ARGB); removed providers are grey. */
internal fun seriesColor(colors: HanaColors, p: ProviderUsage): Long =
    if (p.deleted) (colors.ink3.value shr 32).toLong() else SERIES[Math.floorMod(p.order, SERIES.size)]

/** Usage page: token use per provider, per model and per day over the picked span. */
@Composable
fun UsageScreen(ledger: UsageLedger, providers: StateFlow<List<Provider>>, onBack: () -> Unit) {
    val live = providers.collectAsState()
    var preset by rememberSaveable { mutableStateOf(UsagePreset.Week) }
    var pick by rememberSaveable { mutableStateOf<String?>(null) }
    val today = LocalDate.now()
    val report = remember(preset, live.value) { collectUsageReport(ledger, preset.range, ZoneId.systemDefault(), live) }
    SubPage(title = UsageCopy.TITLE, onBack = onBack) {
        UsageContentRestart(
            report, preset, today, pick,
            onPick = { preset = it },
            onClear = { pick = null },
            onSelect = { pick = it },
            onReset = { preset = UsagePreset.Week; pick = null },
        )
    }
}

@Composable
internal fun UsageContent(
    report: UsageReport,
    preset: UsagePreset,
    date: LocalDate,
    pick: String?,
    onPick: (UsagePreset) -> Unit,
    onClear: () -> Unit,
    onSelect: (String?) -> Unit,
    onReset: () -> Unit,
) {
    val colors = HanaTheme.colors
    val presets = UsagePreset.entries
    SegmentedControl(
        options = presets.map { UsageCopy.presetLabel(it) },
        selected = presets.indexOf(preset),
        onSelect = { onPick(presets[it]) },
        tags = presets.map { "usage-preset-${it.name}" },
    )
    Spacer(Modifier.height(12.dp))
    Text(UsageCopy.tokens(report.totals.tokens), style = HanaType.title, color = colors.ink, modifier = Modifier.testTag("usage-total"))
    if (report.providers.isEmpty()) {
        EmptyNote(UsageCopy.EMPTY)
        if (preset != UsagePreset.Week) Text(UsageCopy.presetLabel(UsagePreset.Week), color = colors.accent, modifier = Modifier.clickable(onClick = onReset))
        return
    }
    GroupLabel(UsageCopy.TREND)
    GroupCard { Box(Modifier.padding(12.dp)) { UsageContentTrendLambda(report, pick, date) } }
    GroupLabel(UsageCopy.PROVIDERS)
    GroupCard { Box(Modifier.padding(horizontal = 12.dp)) { UsageContentRankLambda(report, colors, pick, onSelect) } }
    if (pick != null) {
        Text(UsageCopy.CLEAR, style = HanaType.label, color = colors.accent, modifier = Modifier.clickable(onClick = onClear).padding(vertical = 6.dp))
    }
    GroupLabel(UsageCopy.MODELS)
    GroupCard { Column(Modifier.padding(horizontal = 12.dp)) { UsageContentChipLambda(report, pick, onSelect, colors) } }
}

/** A provider filter chip; a removed provider's label is struck through. */
@Composable
internal fun UsageChip(label: String, selected: Boolean, onClick: () -> Unit, deleted: Boolean = false, tag: String) {
    val c = HanaTheme.colors
    Text(
        label,
        style = HanaType.label,
        color = if (selected) c.accent else c.ink2,
        textDecoration = if (deleted) TextDecoration.LineThrough else null,
        modifier = Modifier
            .testTag(tag)
            .background(if (selected) c.accentSoft else c.surface, RoundedCornerShape(50))
            .border(if (selected) 1.dp else 0.5.dp, if (selected) c.accent else c.hair, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** One ranking row: colour dot, label, a bar of [fraction], tokens and share. */
@Composable
internal fun RankRow(
    label: String,
    isModel: Boolean,
    deleted: Boolean,
    color: Long,
    fraction: Float,
    tokens: Long,
    share: Number,
    dimmed: Boolean = false,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    tag: String,
) {
    val c = HanaTheme.colors
    val tint = Color(color)
    Column(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .semantics(mergeDescendants = true) {}
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(if (isModel) 6.dp else 8.dp).background(tint.copy(alpha = if (dimmed) 0.35f else 1f), RoundedCornerShape(50)))
            Spacer(Modifier.width(8.dp))
            Text(
                label,
                style = HanaType.label,
                color = if (dimmed) c.ink3 else if (selected) c.accent else c.ink,
                textDecoration = if (deleted) TextDecoration.LineThrough else null,
                modifier = Modifier.weight(1f),
            )
            Text("${UsageCopy.tokens(tokens)} · ${UsageCopy.share(share.toDouble())}", style = HanaType.label, color = c.ink2)
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(4.dp).background(c.fill, RoundedCornerShape(2.dp))) {
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(tint.copy(alpha = if (dimmed) 0.35f else 1f), RoundedCornerShape(2.dp)))
        }
    }
}

/** Daily bars of the report's span; with a [pick], the provider's part of each day is drawn in its colour. */
@Composable
internal fun TrendChart(report: UsageReport, pick: String?, today: LocalDate) {
    val colors = HanaTheme.colors
    val values = report.days.map { it.tokens.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
    val peak = (values.maxOrNull() ?: 0).coerceAtLeast(1).toFloat()
    val picked = report.providers.firstOrNull { it.id == pick }
    val series = report.days.map { d -> picked?.let { d.byProvider[it.id] ?: 0L } }
    val color = picked?.let { seriesColor(colors, it) } ?: (colors.accent.value shr 32).toLong()
    val selected = report.days.indexOfFirst { (it.lastDay ?: it.start.toLocalDate()) == today }.takeIf { it >= 0 }
    Canvas(Modifier.fillMaxWidth().height(120.dp).testTag("usage-trend"), onDraw = usageChartDrawer(peak, values, colors, series, color, selected))
}

/** Paints one bar per day scaled to [peak]; [series] overlays a provider's part; [selected] is today. */
internal fun drawUsageChart(
    peak: Float,
    values: List<Int>,
    colors: HanaColors,
    series: List<Long?>,
    color: Long,
    selected: Int?,
    scope: DrawScope,
) = with(scope) {
    if (values.isEmpty()) return@with
    val slot = size.width / values.size
    val bar = slot * 0.6f
    val tint = Color(color)
    values.forEachIndexed { i, v ->
        val x = i * slot + (slot - bar) / 2
        val h = size.height * (v / peak)
        val part = series.getOrNull(i)
        val base = if (part != null) colors.fill else if (i == selected) tint else tint.copy(alpha = 0.6f)
        drawRect(base, Offset(x, size.height - h), Size(bar, h))
        if (part != null) {
            val ph = size.height * (part / peak)
            drawRect(if (i == selected) tint else tint.copy(alpha = 0.8f), Offset(x, size.height - ph), Size(bar, ph))
        }
    }
}
