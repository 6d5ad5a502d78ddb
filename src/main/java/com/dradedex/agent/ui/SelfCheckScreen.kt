/*
 * Runs and shows the end-to-end self-check page. SelfCheckScreen owns the current SelfCheckRunner
 * and its coroutine Job, collects the runner's state (or an idle placeholder before the first run)
 * and passes that state plus callbacks to the stateless SelfCheckContent. SelfCheckContent picks
 * start or cancel by phase, lists each check with an icon and tone from look and valueTone, and
 * shows the rendered report with copy and issue actions once the state has ended. Report text
 * always goes through render, which hands Diagnostics::sanitize to SelfCheckReport.render before
 * copyReport puts it on the clipboard.
 */
package com.dradedex.agent.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.about.Diagnostics
import com.dradedex.agent.core.selfcheck.CheckStatus
import com.dradedex.agent.core.selfcheck.SelfCheckReport
import com.dradedex.agent.core.selfcheck.SelfCheckRunner
import com.dradedex.agent.core.selfcheck.SelfCheckState
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.selfcheck.AndroidSelfCheck
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.components.ValueTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 端到端自检页。
 */
@Composable
fun SelfCheckScreen(status: SystemStatus, onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast requires the application object to be HanaApp; any other application class throws
    // ClassCastException here.
    val app = context.applicationContext as HanaApp
    // 通过 rememberUpdatedState 读取最新的 status，不把 status 本身当作 remember key。
    val statusState = rememberUpdatedState(status)
    // 后台任务忙时禁用开始按钮。
    val taskBusy by app.taskState.busy.collectAsState()
    // This scope is cancelled when the screen leaves composition, which also cancels a check job
    // launched in it.
    val scope = rememberCoroutineScope()

    // 当前的 runner 及其协程任务。
    var runner by remember { mutableStateOf<SelfCheckRunner?>(null) }
    // The job is kept only so onCancel can cancel it; it is replaced on every start.
    var job by remember { mutableStateOf<Job?>(null) }
    // 尚未运行时展示的空状态。
    val idleState = remember { MutableStateFlow(SelfCheckState()) }
    // Before the first start runner is null, so the empty idle state is shown; setting runner
    // makes the next recomposition collect the new runner's flow, so a restart begins from that
    // runner's fresh state.
    val state by (runner?.state ?: idleState).collectAsState()

    // statusState is the same State object across recompositions, so this lambda is not recreated
    // when status changes; the provider lambda below reads statusState.value at call time and so
    // sees the latest status.
    val onStart = remember(context, statusState, scope) {
        {
            val r = SelfCheckRunner(AndroidSelfCheck(context) { statusState.value })
            runner = r
            // Dispatchers.Default keeps the checks off the main thread; the UI only observes the
            // runner's state flow.
            job = scope.launch(Dispatchers.Default) { r.run() }
            Unit
        }
    }
    // No keys are needed because job is read when the lambda runs, not when it is created; with no
    // job yet, the safe call does nothing.
    val onCancel = remember { { job?.cancel(); Unit } }
    // Keyed on state so the click copies the report for the state on screen, rendered at click
    // time.
    val onCopy = remember(context, state) {
        {
            copyReport(context, render(state), tr(R.string.selfcheck_copied))
            Unit
        }
    }
    val onGithub = remember(context, state) {
        {
            copyReport(context, render(state), tr(R.string.selfcheck_github_copied))
            // Only ISSUES and state.facts feed the issue URL; the full sanitized report reaches
            // the user through the clipboard copy made just before.
            openInBrowser(context, SelfCheckReport.issueUrl(ISSUES, state.facts))
            Unit
        }
    }

    SelfCheckContent(state, taskBusy, onStart, onCancel, onCopy, onGithub, onBack)
}

@Composable
fun SelfCheckContent(
    state: SelfCheckState,
    taskBusy: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onCopy: () -> Unit,
    onGithub: () -> Unit,
    onBack: () -> Unit,
) {
    // Running shows only the cancel button; any other phase shows start, labelled "again" once
    // state.ended is true.
    val running = state.phase == SelfCheckState.Phase.Running
    PageScaffold(stringResource(R.string.selfcheck_title), onBack) {
        FooterNote(stringResource(R.string.selfcheck_intro))

        if (running) {
            HanaButton(
                stringResource(R.string.selfcheck_cancel),
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth().testTag("selfcheck-cancel"),
                kind = ButtonKind.Tonal,
            )
        } else {
            // Disabled while a background task is busy; the warning note below tells the user why.
            HanaButton(
                stringResource(if (state.ended) R.string.selfcheck_again else R.string.selfcheck_start),
                onClick = onStart,
                modifier = Modifier.fillMaxWidth().testTag("selfcheck-start"),
                enabled = !taskBusy,
            )
            if (taskBusy) {
                FooterNote(
                    stringResource(R.string.selfcheck_task_running),
                    modifier = Modifier.padding(top = 8.dp),
                    color = HanaTheme.colors.warn,
                )
            }
        }

        GroupLabel(stringResource(R.string.selfcheck_checks), Modifier.padding(top = 12.dp))
        GroupCard {
            // The index only marks the first row so ListRow can style it as the top of the card.
            state.results.forEachIndexed { i, result ->
                val (glyph, tone) = look(result.status)
                ListRow(
                    icon = glyph,
                    title = SelfCheckCopy.name(result.check),
                    subtitle = SelfCheckCopy.line(result),
                    first = i == 0,
                    tone = tone,
                    trailing = { RowValue(SelfCheckCopy.status(result.status), result.status.valueTone()) },
                )
            }
        }

        if (state.ended) {
            // 报告以等宽字体展示，可纵向和横向滚动。
            val report = remember(state) { render(state) }
            GroupLabel(stringResource(R.string.selfcheck_report))
            // Modifier order matters: background sits before the scroll modifiers so the fill
            // stays fixed, while padding comes after them and scrolls with the text; heightIn
            // keeps the box between 120 and 360 dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 360.dp)
                    .testTag("selfcheck-report")
                    .background(HanaTheme.colors.fill, RoundedCornerShape(12.dp))
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                Text(
                    text = report,
                    color = HanaTheme.colors.ink2,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 17.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width equally.
                HanaButton(
                    stringResource(R.string.selfcheck_copy),
                    onClick = onCopy,
                    modifier = Modifier.weight(1f).testTag("selfcheck-copy"),
                )
                // 次要动作使用 Tonal 样式。
                HanaButton(
                    stringResource(R.string.selfcheck_github),
                    onClick = onGithub,
                    modifier = Modifier.weight(1f).testTag("selfcheck-github"),
                    kind = ButtonKind.Tonal,
                )
            }
            FooterNote(stringResource(R.string.selfcheck_report_note))
        }
    }
}

// ——— 状态词汇 ———
// 检查状态对应的图标与色调。
private fun look(s: CheckStatus): Pair<ImageVector, TileTone> = when (s) {
    // This when has no else branch, so adding a CheckStatus value fails to compile until it gets
    // an icon and tone here.
    CheckStatus.Pending -> HanaIcons.clock to TileTone.Neutral
    CheckStatus.Running -> HanaIcons.refresh to TileTone.Accent
    CheckStatus.Pass -> HanaIcons.check to TileTone.Ok
    CheckStatus.Partial -> HanaIcons.exclaim to TileTone.Warn
    CheckStatus.Fail -> HanaIcons.close to TileTone.Bad
    CheckStatus.Skipped -> HanaIcons.more to TileTone.Neutral
}

/**
 * Only the three outcome statuses get a colored value; Pending, Running and Skipped fall to Plain
 * through else.
 */
private fun CheckStatus.valueTone(): ValueTone = when (this) {
    CheckStatus.Pass -> ValueTone.Ok
    CheckStatus.Partial -> ValueTone.Warn
    CheckStatus.Fail -> ValueTone.Bad
    else -> ValueTone.Plain
}

/** 渲染自检报告，内容经 [Diagnostics.sanitize] 脱敏。 */
private fun render(s: SelfCheckState): String =
    SelfCheckReport.render(s, Diagnostics::sanitize)

// 把报告复制到剪贴板，并以 toast 提示。
private fun copyReport(context: Context, text: String, toast: String) {
    // If the clipboard service is null the copy is skipped, but the toast below is still shown.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Hana self-check", text))
    Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
}

/**
 * Base issue-creation address that SelfCheckReport.issueUrl combines with the collected facts.
 */
private const val ISSUES =
    "https://github.com/example-dev/hana/issues/new"
