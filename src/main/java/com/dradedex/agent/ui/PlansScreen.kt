/*
 * Renders the plans page from a snapshot read through TriggerRuntime, sorting its triggers by next
 * run time and splitting them into running and stopped tabs, with each row paired with that
 * trigger's most recent window. Tapping a row opens an action sheet that can open the
 * conversation, run the plan now, open a reschedule dialog or open a delete confirmation. Every
 * change goes through act, which re-reads the snapshot on success or shows the error text.
 * Exact-alarm permission is checked again on each resume, and a guide card appears while it is
 * off.
 */
package com.dradedex.agent.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ActionSheet
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.KeyboardDismissArea
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.SegmentedControl
import com.dradedex.agent.ui.components.SheetAction
import com.dradedex.agent.ui.components.StateCard
import com.dradedex.agent.ui.components.SubPage
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.components.keepsKeyboard
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.core.trigger.TriggerWindow
import com.dradedex.agent.core.trigger.TriggerWindowState
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.i18n.uiLocale
import com.dradedex.agent.task.ExactAlarmGuide
import com.dradedex.agent.task.TriggerRuntime
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One pattern serves both display and parsing, so the prefilled reschedule text parses back to the
 * same minute; callers apply the system time zone.
 */
private val PLAN_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** "计划" 页：定时、周期与条件计划的集中列表。 */
@Composable
fun PlansScreen(
  context: Context,
  onBack: () -> Unit,
  onOpenConversation: (String) -> Unit,
) {
  BackHandler(onBack = onBack)
  // Within this screen the snapshot is replaced only by refresh, so changes made elsewhere while
  // the page is open appear only after some act succeeds.
  var snapshot by remember { mutableStateOf(TriggerRuntime.snapshot(context)) }
  var rescheduleTarget by remember { mutableStateOf<TriggerDefinition?>(null) }
  var removeTarget by remember { mutableStateOf<TriggerDefinition?>(null) }
  // 选中的行呼出底部操作单。
  var menuTarget by remember { mutableStateOf<TriggerDefinition?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  // 分段：0 为“执行中”（默认），1 为已停止的计划。
  var tab by rememberSaveable { mutableIntStateOf(0) }
  // 精确提醒授权状态：resume 时重检，用户从系统页返回立即更新；
  // 关闭时顶部显示授权引导。
  var exactAlarm by remember { mutableStateOf(TriggerRuntime.canScheduleExactly(context)) }
  // Runs on every resume, so returning from the system settings page updates the guide card; the
  // empty pause block is there because the effect must return one, and there is nothing to
  // release.
  LifecycleResumeEffect(Unit) {
    exactAlarm = TriggerRuntime.canScheduleExactly(context)
    onPauseOrDispose {}
  }

  fun refresh() {
    snapshot = TriggerRuntime.snapshot(context)
  }

  /** 统一的按钮动作包装：成功刷新快照，失败落可见错误而非静默。 */
  fun act(block: () -> Unit) {
    // Steps run in order: if block throws, refresh is skipped and the old snapshot stays; a
    // throwing refresh is caught as well; the error clears only when both succeed.
    runCatching {
      block()
      refresh()
      error = null
    }.onFailure { error = it.message ?: tr(R.string.op_failed) }
  }

  // Sorting happens before filtering, and filter keeps order, so both tabs list the earliest next
  // run first.
  val all = snapshot.triggers.sortedBy { it.nextAtMs }
  val running = all.filter(TriggerDefinition::enabled)
  val deleted = all.filter { !it.enabled }
  // 画面只呈现「执行中」与「已停止」两个分段。
  val visible = if (tab == 0) running else deleted

  SubPage(title = tr(R.string.drawer_plans), onBack = onBack) {
    if (!exactAlarm) {
      StateCard(
        icon = HanaIcons.alarm,
        title = ExactAlarmGuide.TITLE,
        body = tr(R.string.plans_alarm_body),
        tone = TileTone.Warn,
      ) {
        // Wrapped in act, so an exception from startActivity becomes visible error text; the card
        // itself goes away only when the resume check sees the permission.
        HanaButton(
          tr(R.string.turn_on_go),
          onClick = {
            act { context.startActivity(TriggerRuntime.exactAlarmSettings(context)) }
          },
          kind = ButtonKind.Primary,
          size = ButtonSize.Small,
        )
      }
    }
    SegmentedControl(
      options = listOf(tr(R.string.plans_running_n, running.size), tr(R.string.plans_stopped_n, deleted.size)),
      selected = tab,
      onSelect = { tab = it },
      testTags = listOf("plans-segment-running", "plans-segment-stopped"),
    )
    error?.let { Text(it, style = HanaType.caption, color = HanaTheme.colors.bad, modifier = Modifier.padding(top = 8.dp)) }
    // The empty note depends on the totals: no plans at all gives plans_empty; otherwise the
    // current tab decides, e.g. 3 running, 0 stopped, tab 1 gives plans_none_stopped.
    if (visible.isEmpty()) {
      GroupLabel("")
      EmptyNote(
        if (all.isEmpty()) tr(R.string.plans_empty)
        else if (tab == 0) tr(R.string.plans_none_running)
        else tr(R.string.plans_none_stopped),
      )
    } else {
      GroupLabel(trPlural(R.plurals.settings_count_tasks, visible.size))
      GroupCard {
        visible.forEachIndexed { index, definition ->
          val latest = snapshot.windows.filter { it.triggerId == definition.id }.maxByOrNull(TriggerWindow::dueAtMs)
          PlanRow(
            item = definition,
            window = latest,
            first = index == 0,
            onClick = { menuTarget = definition },
            onToggle = { checked -> act { TriggerRuntime.setEnabled(context, definition.id, checked) } },
          )
        }
      }
    }
    FooterNote(tr(R.string.plans_footer))
  }

  menuTarget?.let { plan ->
    ActionSheet(
      title = plan.reminderText ?: plan.goal,
      actions = listOf(
        SheetAction(tr(R.string.plans_open_chat)) { onOpenConversation(plan.threadId) },
        SheetAction(tr(R.string.plans_run_now)) {
          // Runs through act, so a failure shows on the page and a success refreshes the list.
          act { TriggerRuntime.runNow(context, plan.id) }
        },
        SheetAction(tr(R.string.plans_edit_time)) { rescheduleTarget = plan },
        SheetAction(tr(R.string.confirm_delete), destructive = true) { removeTarget = plan },
      ),
      onDismiss = { menuTarget = null },
    )
  }

  rescheduleTarget?.let { target ->
    var value by remember(target.id) { mutableStateOf(formatPlanTime(target.nextAtMs)) }
    AlertDialog(
      onDismissRequest = { rescheduleTarget = null },
      title = { Text(tr(R.string.plans_reschedule)) },
      text = {
        KeyboardDismissArea {
          OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            label = { Text(tr(R.string.plans_time_label)) },
            singleLine = true,
            modifier = Modifier.keepsKeyboard(),
          )
        }
      },
      confirmButton = {
        TextButton({
          // Text is read as local time in the system zone, e.g. "2030-01-05 09:30" becomes 09:30
          // on that day; malformed text gives null.
          val ms = runCatching {
            LocalDateTime.parse(value, PLAN_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
          }.getOrNull()
          // Unparsable or non-future times set the error and leave the dialog open for correction.
          if (ms == null || ms <= System.currentTimeMillis()) {
            error = tr(R.string.plans_need_future)
          } else {
            // The dialog closes even when reschedule throws; the failure then shows on the page.
            act { TriggerRuntime.reschedule(context, target.id, ms) }
            rescheduleTarget = null
          }
        }) { Text(tr(R.string.confirm_save)) }
      },
      dismissButton = { TextButton({ rescheduleTarget = null }) { Text(tr(R.string.confirm_cancel)) } },
    )
  }

  removeTarget?.let { target ->
    AlertDialog(
      onDismissRequest = { removeTarget = null },
      title = { Text(tr(R.string.plans_remove_title)) },
      text = { Text(target.goal) },
      confirmButton = {
        TextButton({
          // The dialog closes whether or not removal succeeds; act reports any failure.
          act { TriggerRuntime.remove(context, target.id) }
          removeTarget = null
        }) { Text(tr(R.string.confirm_delete)) }
      },
      dismissButton = { TextButton({ removeTarget = null }) { Text(tr(R.string.confirm_cancel)) } },
    )
  }
}

/**
 * Builds one list row: the title is the reminder text with the goal as fallback, the subtitle
 * describes schedule, next time or stop status and any condition, the meta line reports the latest
 * window, and the switch calls onToggle.
 */
@Composable
internal fun PlanRow(
  item: TriggerDefinition,
  window: TriggerWindow?,
  first: Boolean,
  onClick: () -> Unit,
  onToggle: (Boolean) -> Unit,
) {
  // For enabled plans the status is always running; for stopped ones it comes from the latest
  // window, and a null window or any in-progress state falls to chat_paused.
  val status = if (item.enabled) tr(R.string.drawer_running) else when (window?.state) {
    TriggerWindowState.Delivered -> tr(R.string.plans_done)
    TriggerWindowState.Skipped -> tr(R.string.plans_checked)
    TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
    TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
    else -> tr(R.string.chat_paused)
  }
  // 标题是提醒内容（item.goal 作回退），副标题是调度与条件，元数据行是最近一次运行。
  // 调度描述优先级：日历钟点 > 固定周期 > 一次性。
  val schedule = when {
    item.calendarTime != null -> {
      val days = if (item.calendarWeekdays.isEmpty()) tr(R.string.plans_every_day)
        else item.calendarWeekdays.joinToString(tr(R.string.list_sep)) {
          // Weekdays are ISO numbers, 1 Monday to 7 Sunday; out-of-range values show "?" rather
          // than letting DayOfWeek.of throw. E.g. [1, 5] gives short names for Monday and Friday
          // joined by list_sep.
          if (it in 1..7) DayOfWeek.of(it).getDisplayName(java.time.format.TextStyle.SHORT, uiLocale()) else "?"
        }
      "$days ${item.calendarTime} (${item.calendarZone})"
    }
    // Integer division truncates to whole minutes: 90_000 ms shows as 1 minute, and anything under
    // 60_000 ms as 0.
    item.intervalMs != null -> trPlural(R.plurals.plans_every_minutes, (item.intervalMs!! / 60_000).toInt())
    else -> tr(R.string.plans_once)
  }
  // Enabled rows show the next run time; stopped rows show the schedule with the status instead.
  val subtitle = if (item.enabled) tr(R.string.plans_next, schedule, formatPlanTime(item.nextAtMs))
    else "$schedule · $status"
  // A condition goal wraps the whole subtitle rather than being appended to it.
  val subtitleLine = item.conditionGoal?.let { tr(R.string.plans_condition, it, subtitle) } ?: subtitle
  val colors = HanaTheme.colors
  val meta = window?.let { tr(R.string.plans_last, formatPlanTime(it.dueAtMs), windowLabel(it.state)) }
    ?: tr(R.string.plans_never_run)
  // 已停止的一次性计划在运行过之后不能再开启。
  val toggleEnabled = item.enabled || item.intervalMs != null || item.calendarTime != null || window == null
  ListRow(
    title = item.reminderText ?: item.goal,
    subtitle = subtitleLine,
    meta = meta,
    metaTone = if (window?.state == TriggerWindowState.Delivered) colors.ok else colors.ink3,
    first = first,
    onClick = onClick,
  ) {
    HanaSwitch(checked = item.enabled, onCheckedChange = onToggle, enabled = toggleEnabled)
  }
}

private fun formatPlanTime(ms: Long): String =
  PLAN_TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/**
 * The when is exhaustive with no else branch, so adding a TriggerWindowState value requires a
 * label here; the three in-progress states share one label.
 */
private fun windowLabel(state: TriggerWindowState): String = when (state) {
  TriggerWindowState.Claimed, TriggerWindowState.Dispatched, TriggerWindowState.ActionDispatched ->
    tr(R.string.plans_running_now)
  TriggerWindowState.Delivered -> tr(R.string.plans_delivered)
  TriggerWindowState.Skipped -> tr(R.string.plans_unchanged)
  TriggerWindowState.Failed -> tr(R.string.plans_check_failed)
  TriggerWindowState.Unknown -> tr(R.string.plans_result_pending)
}
