package com.dradedex.agent.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.chat.ConversationSummary
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.uiLocale
import com.dradedex.agent.settings.Prerequisites
import java.time.Instant
import java.time.ZoneId

/** 抽屉菜单宽度。 */
private val DrawerWidth = 304.dp

/** 抽屉外缘贴着屏幕左边，右侧两角圆弧。 */
private val DrawerShape = RoundedCornerShape(
    topStart = 0.dp,
    topEnd = 24.dp,
    bottomEnd = 24.dp,
    bottomStart = 0.dp,
)

/** 抽屉打开 / 收起的动效时长（毫秒）。 */
const val MENU_IN_MS = 200
const val MENU_OUT_MS = 140
private val NavShape = RoundedCornerShape(12.dp)
/** 抽屉信息层级：分类小字 → 会话主文字 → 时间 / 标签。 */
private val SectionText = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)
private val ConversationTitle = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
private val ConversationTime = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
private val ConversationTag = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)

/** 「最近」分区最多渲染多少条；置顶分区不限量。 */
private const val MAX_RECENT = 50

/** 从原始数据构建抽屉各分区的会话列表。已在活跃区的会话不再出现在置顶 / 最近里。 */
fun drawerSections(
    all: List<ConversationSummary>,
    current: CurrentConversation,
    others: List<String>,
    otherTitle: (String) -> String?,
    canSwitch: Boolean,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): DrawerSections {
    // 当前会话正在跑就作主项放进活跃区，始终可点；并发的其他会话受 canSwitch 门控。
    val byId = all.associateBy { it.id }
    // A conversation with no summary gets an empty time string.
    fun timeOf(id: String) = byId[id]?.let { conversationTime(it.updatedAt, now, zone) } ?: ""
    // 置顶状态取自会话摘要的 pinnedAt。
    fun pinned(id: String) = byId[id]?.pinnedAt != null
    val activeList = buildList {
        if (current.running) add(DrawerConversation(current.id, current.title.ifBlank { tr(R.string.chat_new) }, current.subtitle, active = true, current = true, enabled = true, timeOf(current.id), pinned(current.id), byId[current.id]?.page?.host))
        // 并发会话的标题经 ChatCopy.plainTitle 清理，缺失或为空时用通用文案。
        others.filter { it != current.id }.distinct().forEach { id ->
            val raw = byId[id]?.title ?: otherTitle(id)
            val title = raw?.let { ChatCopy.plainTitle(it) }?.takeIf { it.isNotBlank() } ?: tr(R.string.drawer_running_task)
            add(DrawerConversation(id, title, tr(R.string.drawer_running), active = true, current = false, enabled = canSwitch, timeOf(id), pinned(id), byId[id]?.page?.host))
        }
    }
    // These ids are kept out of pinned and recent, so each conversation appears in only one
    // section.
    val activeIds = activeList.mapNotNull { it.id }.toSet()
    // 置顶（pinnedAt 非空）按置顶时间倒序全部列出；其余进最近，最多 MAX_RECENT 条。
    val pinnedRest = all.asSequence()
        .filter { it.id !in activeIds && it.pinnedAt != null }
        .sortedByDescending { it.pinnedAt }
        .map { it.drawerEntry(canSwitch, current.id, now, zone) }
        .toList()
    // Recent keeps the input order of all and takes its first MAX_RECENT entries without
    // re-sorting.
    val recentRest = all.asSequence()
        .filter { it.id !in activeIds && it.pinnedAt == null }
        .take(MAX_RECENT)
        .map { it.drawerEntry(canSwitch, current.id, now, zone) }
        .toList()
    return DrawerSections(activeList, recentRest, pinnedRest)
}

/** 把一条会话摘要映射成可渲染条目——置顶和最近两个分区共用。 */
private fun ConversationSummary.drawerEntry(
    canSwitch: Boolean,
    currentId: String,
    now: Long,
    zone: ZoneId,
): DrawerConversation = DrawerConversation(
    id = id,
    title = ChatCopy.plainTitle(title),
    status = "",
    active = false,
    current = id == currentId,
    enabled = canSwitch || id == currentId,
    updatedAt = conversationTime(updatedAt, now, zone),
    pinned = pinnedAt != null,
    pageHost = page?.host,
)

fun conversationTime(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val then = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val day = then.toLocalDate()
    // Days are counted between calendar dates in the given zone, not in 24-hour spans: 23:50
    // yesterday and 00:10 today are 1 day apart.
    val days = today.toEpochDay() - day.toEpochDay()
    return when {
        // days is zero or negative for a timestamp later than now, so a future time still shows as
        // a clock time such as "9:05" rather than a date.
        days <= 0 -> "%d:%02d".format(then.hour, then.minute)
        days == 1L -> tr(R.string.drawer_yesterday)
        // Two to six days back shows the short weekday name in the UI locale.
        days < 7 -> then.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, uiLocale())
        // Older dates drop the year only within the same calendar year as now.
        day.year == today.year ->
            tr(R.string.date_month_day, day.monthValue, day.month.getDisplayName(java.time.format.TextStyle.SHORT, uiLocale()), day.dayOfMonth)
        else ->
            tr(R.string.date_year_month_day, day.year, day.monthValue, day.month.getDisplayName(java.time.format.TextStyle.SHORT, uiLocale()), day.dayOfMonth)
    }
}

/** 按预检状态给出就绪提示。返回 (文案, 是否就绪)。 */
fun readiness(check: Prerequisites.Check): Pair<String, Boolean> = when {
    // canStartTask is checked first, so its message wins when both checks fail.
    !check.canStartTask -> tr(R.string.chat_cannot_start) to false
    !check.phoneReady -> tr(R.string.drawer_phone_not_ready) to false
    else -> tr(R.string.all_ready) to true
}
