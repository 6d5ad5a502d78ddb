/*
 * Renders the detail page of one run from the `TimelineUi` values that `RunTimelineViewModel.load`
 * returns. A `produceState` loop reads on IO and repeats while the run is still going. The result
 * picks a shimmer placeholder, an expired note, or a lazy list with a header item, a trace item
 * and one card that holds every `TimelineRow`. Rows with a screenshot can expand into `Shot`,
 * which loads its bitmap on IO the first time it is shown. Export goes from the header through the
 * system create-document picker to `vm.exportTo`, and a toast reports the outcome.
 */
package com.dradedex.agent.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageBackground
import com.dradedex.agent.ui.components.ShimmerCard
import com.dradedex.agent.ui.components.StepItem
import com.dradedex.agent.ui.components.StepState
import com.dradedex.agent.ui.components.TopBar
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 「运行记录」详情 —— 某次任务做了什么。
 *
 * 页面是 [TimelineUi]（[RunTimelineViewModel] 读成的值）的渲染：
 *  - 标题区：目标 + 完成标准 + 结果 + 耗时；
 *  - 时间线：每步一行动作；
 *  - 可展开看当步留档的屏幕画面。
 *
 * 运行中的任务也能进来：每秒重读一次，时间线跟着任务走。
 */

private const val LIVE_REFRESH_MS = 1_000L

@Composable
fun RunTimelineScreen(vm: RunTimelineViewModel, onBack: () -> Unit) {
    // System back goes through the same `onBack` callback as the top-bar arrow.
    BackHandler(onBack = onBack)
    // 读盘归 IO；运行中的任务每秒重读一次，步骤跟着时间线来。
    val state by produceState<TimelineUi>(initialValue = TimelineUi.Loading, vm) {
        // The producer is keyed on `vm`, so a new view model restarts the loop, and it is
        // cancelled when the screen leaves composition. Each pass assigns `value`, so a running
        // run redraws about once every 1,000 ms. When a load comes back with `running` false, that
        // final Ready stays on screen and the loop ends.
        while (true) {
            value = withContext(Dispatchers.IO) { vm.load() }
            // Expired, Loading, or a Ready whose header is null all stop the polling here, because
            // `running != true` holds for a null header too.
            val ready = value as? TimelineUi.Ready ?: return@produceState
            if (ready.header?.running != true) return@produceState
            delay(LIVE_REFRESH_MS)
        }
    }
    // 列表底部让出导航条的高度。
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val context = LocalContext.current
    // The scope belongs to this composition, so an export that is still writing is cancelled if
    // the screen is disposed.
    val scope = rememberCoroutineScope()
    // 导出：经系统建档把整次运行日志写进用户选的文件。
    val onExport =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/x-ndjson"),
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The launcher callback runs on the main thread, so the write is launched as a
            // coroutine and moved to IO below.
            scope.launch {
                // `exportTo` returns a pair: a non-null first part means success and is formatted
                // into the done message; otherwise the second part is shown as the toast text.
                val (okLine, failLine) = withContext(Dispatchers.IO) { vm.exportTo(context, uri) }
                val message =
                    when (okLine) {
                        null -> failLine
                        else -> context.getString(R.string.timeline_export_done, okLine)
                    }
                // Reached after `withContext` returns, so the toast is shown back on the
                // main-thread coroutine.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    PageBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(
                stringResource(R.string.timeline_title),
                HanaIcons.back,
                onBack,
                stringResource(R.string.back),
            )
            // The delegated `state` is copied into a local so the `is TimelineUi.Ready` branch can
            // smart-cast it.
            when (val current = state) {
                // 读盘期间给块影，不闪「记录不存在」。
                TimelineUi.Loading -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 8.dp, end = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ShimmerCard(height = 96.dp)
                        ShimmerCard(height = 64.dp)
                        ShimmerCard(height = 140.dp)
                    }
                }
                TimelineUi.Expired ->
                    EmptyNote(text = TimelineUi.EXPIRED_TEXT, modifier = Modifier.padding(top = 80.dp))
                is TimelineUi.Ready ->
                    LazyColumn(
                        // 底部压在导航条之上，时间线最后一步不压进底部导航。
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = navBottom + 16.dp),
                    ) {
                        // Fixed keys let the list keep scroll position and item state across the
                        // once-per-second reloads.
                        // A Ready with no header still renders this item, just empty.
                        item(key = "header", content = runTimelineExportItem(current, onExport, vm, context))
                        // `runTraceItem(vm)` returns an item-scope lambda, and it is invoked here
                        // with this `LazyItemScope` as its receiver.
                        item(key = "trace") { runTraceItem(vm)(this) }
                        // 没有步骤时不画步骤区。
                        if (current.steps.isNotEmpty()) {
                            item(key = "label", content = stepsLabelItem(current))
                            // All steps share one lazy item and one `GroupCard`, so they compose
                            // together rather than one by one. For three steps, index 0 gets
                            // `first` and index 2 gets `last`; a single step gets both.
                            item(key = "steps") {
                                GroupCard {
                                    current.steps.forEachIndexed { index, step ->
                                        TimelineRow(step, index == 0, index == current.steps.lastIndex, vm)
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }
}

// ── 标题分组：目标、完成标准、结果、用量与更多详情 ──

@Composable
internal fun HeaderGroup(
    header: TimelineHeader,
    onExport: () -> Unit,
) {
    // Draws the run header: goal, criteria, usage, outcome, check, duration, export, and a
    // collapsible section with extra detail.
    val colors = HanaTheme.colors
    // 「更多」的展开态，默认收着。
    val techOpen = rememberSaveable { mutableStateOf(false) }
    GroupCard {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 12.dp)) {
            Text(text = header.goal, style = HanaType.title, color = colors.ink)
            if (header.criteria.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.timeline_criteria),
                    style = HanaType.label,
                    color = colors.ink3,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // Numbering only appears when there is more than one criterion: ["a", "b"] becomes
                // "1. a" and "2. b", while a single criterion is shown as plain "a".
                header.criteria.forEachIndexed { index, line ->
                    val text = if (header.criteria.size > 1) "${index + 1}. $line" else line
                    Text(text = text, style = HanaType.caption, color = colors.ink2, modifier = Modifier.padding(top = 3.dp))
                }
            }
        }
        // 有模型用量时显示用量汇总。
        header.metrics?.let { RunMetricsSummary(it) }
        // The model row is drawn only when `modelName` is non-null, and its title is a literal
        // string rather than a string resource.
        header.modelName?.let {
            ListRow(null, title = "驱动模型") {
                headerModelNameRow(it, header)(this)
            }
        }
        // 运行中与已结束的结果行分开画。
        if (header.running) {
            // While the run is going, the outcome slot shows `RunningOutcome` instead of a final
            // result, and each one-second reload can switch it over.
            ListRow(null, title = stringResource(R.string.timeline_outcome)) {
                RunningOutcome()
            }
        } else {
            ListRow(null, title = stringResource(R.string.timeline_outcome)) {
                headerOutcomeRow(header)(this)
            }
        }
        // 没做复核时不画复核行。
        if (header.verdict != stringResource(R.string.verify_none)) {
            // Reached only when `verdict` differs from the current locale's `verify_none` text;
            // the test is a plain string match.
            ListRow(null, title = stringResource(R.string.timeline_check)) {
                headerVerdictRow(header)(this)
            }
        }
        // 有用量汇总时不单列耗时行。
        if (header.metrics == null) {
            // The duration row needs both conditions: no metrics, and a non-null duration.
            header.duration?.let { dur ->
                ListRow(null, title = stringResource(R.string.timeline_duration)) {
                    headerDetailRow(dur)(this)
                }
            }
        }
        ListRow(
            null,
            title = stringResource(R.string.timeline_export),
            subtitle = stringResource(R.string.timeline_export_hint),
            onClick = onExport,
        ) {
            // Tapping anywhere on this row calls `onExport`, which opens the system file picker
            // that was set up in `RunTimelineScreen`.
            ExportIcon()
        }
        val expandMore = stringResource(R.string.timeline_more)
        // The open flag lives in `rememberSaveable`, so the "more" section keeps its state across
        // configuration changes.
        ListRow(null, title = expandMore, onClick = { techOpen.value = !techOpen.value }) {
            // `headerToggleRow` receives the state holder itself rather than its current Boolean.
            headerToggleRow(techOpen)(this)
        }
        // The model calls, used memory and timing note are composed only while the section is
        // open.
        if (techOpen.value) {
            ListRow(null, title = stringResource(R.string.timeline_model_calls)) {
                headerCallsRow(header)(this)
            }
            // 用到的记忆逐条列出。
            if (header.usedMemory.isNotEmpty()) {
                ListRow(null, title = stringResource(R.string.timeline_memory_used)) {
                    headerItemsRow(header)(this)
                }
                // Each memory summary gets its own bullet line beneath the row that carries the
                // memory title.
                Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
                    header.usedMemory.forEach { sum ->
                        Text(text = "· $sum", style = HanaType.hint, color = colors.ink2, modifier = Modifier.padding(top = 3.dp))
                    }
                }
            }
            Text(
                text = stringResource(R.string.timeline_timing_note),
                style = HanaType.hint,
                color = colors.ink3,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
            )
        }
    }
}

/**
 * 时间线上的一步：左侧 StepItem 圆点/竖线，
 * 右侧动作（工具 · 参数摘要 + 结果标签）和持续时长；有截图的步可就地展开看画面。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimelineRow(
    step: TimelineStep,
    first: Boolean,
    last: Boolean,
    vm: RunTimelineViewModel,
) {
    val colors = HanaTheme.colors
    // The saved open flag is keyed by the step number, so each step keeps its own expand state
    // across the one-second reloads.
    var open by rememberSaveable(step.step) { mutableStateOf(false) }
    val shot = step.screenshotId
    // A step counts as failed when its result text starts with the localized error prefix; a null
    // result is never failed.
    val failed = step.result?.startsWith(stringResource(R.string.result_error_prefix)) == true
    val state = if (failed) StepState.Failed else StepState.Done
    // The row becomes clickable only when a screenshot id exists; otherwise the modifier is left
    // unchanged.
    StepItem(
        state,
        first,
        last,
        Modifier.then(if (shot != null) Modifier.clickable { open = !open } else Modifier),
        20.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 11.dp, end = 16.dp, bottom = 11.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = stringResource(R.string.step_number, step.step), style = HanaType.label, color = colors.ink3)
                step.modelTag?.let {
                    Spacer(modifier = Modifier.width(6.dp))
                    TagChip(it)
                }
                // 有活动明细时动作摘要留空，明细在下面逐条列出。
                val action = if (step.activities.isEmpty()) listOfNotNull(step.tool, step.detail).joinToString(" · ") else ""
                // `weight(1f)` gives the action text whatever width is left after the step number
                // and tag, so the result label keeps its own width of up to 120 dp.
                Text(
                    text = action,
                    style = HanaType.body,
                    color = colors.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // The color is chosen in this order: failed results use `bad`, an exact match with
                // `result_effective` uses `ok`, and anything else uses `ink3`.
                step.result?.let { result ->
                    val resultColor =
                        if (failed) {
                            colors.bad
                        } else if (result == stringResource(R.string.result_effective)) {
                            colors.ok
                        } else {
                            colors.ink3
                        }
                    Text(
                        text = result,
                        style = HanaType.caption,
                        color = resultColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 8.dp).widthIn(max = 120.dp),
                    )
                }
            }
            Text(
                text = RunTimelineViewModel.timingLabel(step.timing),
                style = HanaType.hint,
                color = colors.ink3,
                modifier = Modifier.padding(top = 2.dp),
            )
            if (step.said.isNotEmpty()) {
                Text(text = step.said, style = HanaType.caption, color = colors.ink2, modifier = Modifier.padding(top = 3.dp))
            }
            // Each activity becomes one caption line, drawn in the order of the list.
            step.activities.forEach { activity ->
                val label =
                    if (activity.count > 1) trPlural(R.plurals.timeline_viewed_times, activity.count) else activity.label
                val effect = ChatCopy.effectLabel(activity.effect)
                // Blank targets and effect labels are dropped before joining. For example, label
                // "A", blank target and effect "B" give "A · B".
                val line =
                    listOfNotNull(
                        label,
                        activity.target?.takeIf { it.isNotBlank() },
                        effect.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                Text(text = line, style = HanaType.caption, color = colors.ink2, modifier = Modifier.padding(top = 3.dp))
            }
            // 模型标签已在标题行里显示，不重复。
            val tags = step.tags.filter { it.text != step.modelTag?.text }
            // The tag filter compares only text, so a null `modelTag` keeps every tag.
            if (tags.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    tags.forEach { TagChip(it) }
                }
            }
            if (shot != null) {
                Text(
                    text =
                        if (open) {
                            stringResource(R.string.timeline_hide_screen)
                        } else {
                            stringResource(R.string.timeline_show_screen)
                        },
                    style = HanaType.label,
                    color = colors.accent,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // `Shot` exists only while the row is open, so closing it disposes its loader, and
                // reopening reads the image again.
                if (open) {
                    Shot(vm, shot, step.step)
                }
            }
        }
    }
}

/**
 * Maps each of the four tones to a soft background and a strong foreground, drawn as a pill
 * because `RoundedCornerShape(50)` means 50 percent corners.
 */
@Composable private fun TagChip(tag: Tag) {
    val colors = HanaTheme.colors
    val (bg, fg) =
        when (tag.tone) {
            TagTone.Ok -> colors.okSoft to colors.ok
            TagTone.Warn -> colors.warnSoft to colors.warn
            TagTone.Bad -> colors.badSoft to colors.bad
            TagTone.Info -> colors.accentSoft to colors.accent
        }
    Text(
        text = tag.text,
        color = fg,
        style = HanaType.hint,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Loads one screenshot on IO, keyed by `id`. Nothing is drawn until the bitmap arrives, and
 * nothing at all if `loadShot` yields null.
 */
@Composable
private fun Shot(vm: RunTimelineViewModel, id: Int, step: Int) {
    val bitmap by produceState<ImageBitmap?>(initialValue = null, id) {
        value = withContext(Dispatchers.IO) { vm.loadShot(id) }
    }
    val shape = RoundedCornerShape(12.dp)
    bitmap?.let { shot ->
        Image(
            bitmap = shot,
            contentDescription = stringResource(R.string.timeline_step_screen, step),
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.padding(top = 8.dp).widthIn(max = 220.dp).clip(shape).background(HanaTheme.colors.fill, shape),
        )
    }
}
