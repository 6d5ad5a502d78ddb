package com.dradedex.agent.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.core.record.RunMetrics
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.ValueTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

/**
 * Writes the run's usage log to [uri]. Gives (the saved file's name, null) on success and
 * (null, the failure line) when the log can't be read or written.
 */
fun RunTimelineViewModel.exportTo(context: Context, uri: Uri): Pair<String?, String?> = try {
    val log = usageLog()
    val out = context.contentResolver.openOutputStream(uri) ?: throw java.io.IOException("No destination")
    out.use { it.write(log.toByteArray()) }
    (uri.lastPathSegment ?: uri.toString()) to null
} catch (e: Exception) {
    null to tr(R.string.timeline_export_failed)
}

/** The step's stored screen, or null when it is gone or unreadable. */
fun RunTimelineViewModel.loadShot(id: Int): ImageBitmap? =
    screen(id)?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()

/** Outcome value of a run still going. */
@Composable
internal fun RowScope.RunningOutcome() {
    RowValue(stringResource(R.string.task_running), ValueTone.Warn)
}

/** Trailing icon of the export row. */
@Composable
internal fun RowScope.ExportIcon() {
    Icon(HanaIcons.doc, contentDescription = null, tint = HanaTheme.colors.ink3, modifier = Modifier.size(20.dp))
}

/** The run's figures: steps, model calls, tokens, failed tool calls and duration. */
@Composable
internal fun RunMetricsSummary(metrics: RunMetrics) {
    ListRow(null, title = RunMetricsCopy.STEPS, value = metrics.steps.toString())
    ListRow(null, title = RunMetricsCopy.TOKENS,
        value = RunMetricsCopy.tokens(metrics.inputTokens, metrics.cachedTokens, metrics.outputTokens))
    ListRow(null, title = RunMetricsCopy.TOOL_CALLS, value = "${metrics.toolCalls - metrics.failedToolCalls}/${metrics.toolCalls}")
    metrics.durationMs?.let { ListRow(null, title = stringResource(R.string.timeline_duration), value = RunTimelineViewModel.duration(it)) }
}

/** Wording of the run figures (developer pages; not translated). */
object RunMetricsCopy {
    const val STATS_TITLE = "Run stats"
    const val STATS_SUBTITLE = "Outcome, steps, model calls and tokens of recent runs"
    const val STEPS = "Steps"
    const val TOKENS = "Tokens in / cached / out"
    const val TOOL_CALLS = "Tool calls that worked"

    fun tokens(input: Long, cached: Long, output: Long): String = "$input / $cached / $output"
}
