/*
 * Builds and shows the chat screen's side drawer. drawerSections turns conversation summaries, the
 * current conversation and other running ids into running, pinned and recent lists. ChatDrawer
 * renders a header, the destinations, a scrolling list filled by drawerSection, and a fixed
 * footer. ChatWithDrawer owns the drawer state, wraps the chat content in a ModalNavigationDrawer,
 * and holds the Compose states that the long-press menu, the rename and delete dialogs and the
 * shape dialog read and clear. conversationTime and readiness supply the row time labels and the
 * header status text.
 */
package com.dradedex.agent.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.chat.ConversationSummary
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.i18n.uiLocale
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.components.GrokBotAvatar
import com.dradedex.agent.ui.components.GrokBotShapeDialog
import com.dradedex.agent.ui.components.KeyboardDismissArea
import com.dradedex.agent.ui.components.glassBlurSupported
import com.dradedex.agent.ui.components.lazyListScrollbar
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaMotion
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaSize
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import com.dradedex.agent.ui.theme.HanaColors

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
    // Returns an empty string when the id is null or not among the summaries, so a running entry
    // with no summary gets no time, and its row then hides the time text.
    fun timeOf(id: String?) = byId[id]?.let { conversationTime(it.updatedAt, now, zone) } ?: ""
    // 置顶状态取自会话摘要的 pinnedAt。
    fun pinned(id: String?) = byId[id]?.pinnedAt != null
    // The ids from others are filtered against current.id and deduplicated below, so a
    // conversation appears at most once in this list.
    val activeList = buildList {
        // The current conversation is added first, and only while it runs. A blank title falls
        // back to the new-chat text. It stays enabled even when canSwitch is false, so the user
        // can always return to it.
        if (current.running) add(DrawerConversation(current.id, current.title.ifBlank { tr(R.string.chat_new) }, current.subtitle, running = true, current = true, enabled = true, timeOf(current.id), pinned(current.id), byId[current.id]?.page?.host))
        // 并发会话的标题经 ChatCopy.plainTitle 清理，缺失或为空时用通用文案。
        others.filter { it != current.id }.distinct().forEach { id ->
            val raw = byId[id]?.title ?: otherTitle(id)
            // The title comes from the stored summary title first, then from otherTitle. It is
            // cleaned by ChatCopy.plainTitle and replaced by the generic running-task text if it
            // is null or blank. For example, an id with no summary and otherTitle returning null
            // gets the generic text.
            val title = raw?.let { ChatCopy.plainTitle(it) }?.takeIf { it.isNotBlank() } ?: tr(R.string.drawer_running_task)
            add(DrawerConversation(id, title, tr(R.string.drawer_running), running = true, current = false, enabled = canSwitch, timeOf(id), pinned(id), byId[id]?.page?.host))
        }
    }
    // These are the ids already shown as running. Pinned and recent both exclude them, so no
    // conversation is listed twice. A null current id is dropped by mapNotNull.
    val activeIds = activeList.mapNotNull { it.id }.toSet()
    // 置顶（pinnedAt 非空）按置顶时间倒序全部列出；其余进最近，最多 MAX_RECENT 条。
    val pinnedRest = all.asSequence()
        .filter { it.id !in activeIds && it.pinnedAt != null }
        .sortedByDescending { it.pinnedAt }
        .map { it.drawerEntry(canSwitch, current.id, now, zone) }
        .toList()
    // Unlike pinned, this list is not re-sorted here; it keeps the order of all. take runs after
    // the filters, so the cap counts only rows that are neither running nor pinned. With 80 such
    // summaries, the first 50 in input order are kept.
    val recentRest = all.asSequence()
        .filter { it.id !in activeIds && it.pinnedAt == null }
        .take(MAX_RECENT)
        .map { it.drawerEntry(canSwitch, current.id, now, zone) }
        .toList()
    // The arguments are positional, so their order (running, recent, pinned) must match the
    // DrawerSections constructor.
    return DrawerSections(activeList, recentRest, pinnedRest)
}

/** 把一条会话摘要映射成可渲染条目——置顶和最近两个分区共用。 */
private fun ConversationSummary.drawerEntry(
    canSwitch: Boolean,
    currentId: String?,
    now: Long,
    zone: ZoneId,
): DrawerConversation = DrawerConversation(
    id = id,
    title = ChatCopy.plainTitle(title),
    subtitle = "",
    running = false,
    current = id == currentId,
    enabled = canSwitch || id == currentId,
    time = conversationTime(updatedAt, now, zone),
    pinned = pinnedAt != null,
    site = page?.host,
)

/**
 * Formats an update time relative to now, using calendar days in zone. The same day or later gives
 * hour:minute with two-digit minutes, such as 9:05. One day back gives the yesterday text, and two
 * to six days back give the short weekday name. Older dates in the same year give a month-day
 * text, and anything older gives a text with the year. Because days is a difference of local
 * dates, 23:50 yesterday seen at 00:10 shows as yesterday.
 */
fun conversationTime(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val then = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val day = then.toLocalDate()
    val days = today.toEpochDay() - day.toEpochDay()
    return when {
        // Zero or negative days, which includes times later than now, all use the clock form.
        days <= 0 -> "%d:%02d".format(then.hour, then.minute)
        days == 1L -> tr(R.string.drawer_yesterday)
        days < 7 -> then.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, uiLocale())
        // Both the month number and its short name are passed, so the string resource can use
        // either one.
        day.year == today.year ->
            tr(R.string.date_month_day, day.monthValue, day.month.getDisplayName(java.time.format.TextStyle.SHORT, uiLocale()), day.dayOfMonth)
        else ->
            tr(R.string.date_year_month_day, day.year, day.monthValue, day.month.getDisplayName(java.time.format.TextStyle.SHORT, uiLocale()), day.dayOfMonth)
    }
}

/** 按预检状态给出就绪提示。返回 (文案, 是否就绪)。 */
fun readiness(check: Prerequisites.Check): Pair<String, Boolean> = when {
    // canStartTask is checked first, so when both checks fail only the cannot-start text shows.
    !check.canStartTask -> tr(R.string.chat_cannot_start) to false
    !check.phoneReady -> tr(R.string.drawer_phone_not_ready) to false
    else -> tr(R.string.all_ready) to true
}

/**
 * Draws the drawer panel as one column clipped to DrawerShape and padded for the status and
 * navigation bars. The conversation list takes weight 1, so the destinations above it and the
 * footer below it keep their places. All callbacks are only wired to clicks; the drawer's open
 * state is not touched here.
 */
@Composable
internal fun ChatDrawer(
    check: Prerequisites.Check,
    sections: DrawerSections,
    newEnabled: Boolean,
    onNew: () -> Unit,
    onPlans: () -> Unit,
    onMemory: () -> Unit,
    onBrowser: () -> Unit,
    onSearch: () -> Unit = {},
    onSettings: () -> Unit,
    onOpen: (DrawerConversation) -> Unit,
    onAbout: () -> Unit = {},
    /** Whether the About page is showing; lights the About nav entry. */
    aboutSelected: Boolean = false,
    onAvatar: () -> Unit = {},
    onConversationRect: (DrawerConversation, Rect) -> Unit = { _, _ -> },
    onScreens: () -> Unit = {},
    hasUpdate: Boolean = false,
) {
    val colors = HanaTheme.colors
    // widthIn comes before fillMaxWidth, so the panel fills the available width but never goes
    // past DrawerWidth. On a narrower screen it shrinks instead.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(max = DrawerWidth)
            .fillMaxWidth()
            .clip(DrawerShape)
            .background(colors.bg, DrawerShape)
            .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.navigationBars))
            .testTag("drawer"),
    ) {
        // Header: avatar, name and readiness status.
        val (healthLabel, healthOk) = readiness(check)
        // Header row: the avatar circle, then a weighted column holding the name and the readiness
        // line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the avatar or the name calls onAvatar.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color(if (colors.isDark) 0x22FFFFFF else 0x0C000000))
                    .clickable(onClick = onAvatar)
                    .testTag("drawer-avatar-bot"),
                contentAlignment = Alignment.Center,
            ) {
                // animated is false, so the header avatar stays still.
                GrokBotAvatar(size = 32.dp, animated = false)
            }
            // The text column also calls onAvatar, so the name block and the avatar circle trigger
            // the same action.
            Column(Modifier.weight(1f).clickable(onClick = onAvatar)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is fixed text rather than a string resource, so it is not localized.
                    Text(
                        "Hana",
                        color = colors.ink,
                        style = HanaType.title,
                    )
                    // A small cue that the name is tappable.
                    Text(
                        "\u5207\u6362\u9020\u578b",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.accentSoft)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = colors.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        style = HanaType.hint,
                    )
                }
                // Readiness line: a 6dp coloured dot followed by the label from readiness(check).
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Green when ready, the warn colour otherwise.
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(if (healthOk) colors.ok else colors.warnSolid, CircleShape),
                    )
                    // The label stays in ink3 whatever the state; only the dot changes colour.
                    Text(
                        healthLabel,
                        color = colors.ink3,
                        fontWeight = FontWeight.Medium,
                        style = HanaType.hint,
                    )
                }
            }
        }

        // New chat button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(NavShape)
                .background(colors.fill)
                .border(0.5.dp, colors.hair, NavShape)
                .clickable(enabled = newEnabled, role = Role.Button, onClick = onNew)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The plus sits on a 26dp accent circle. It stays visible even when newEnabled is
            // false, because the row only loses its click.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(colors.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative: the row's text names the action.
                Icon(
                    HanaIcons.plus,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.onAccent,
                )
            }
            // The label is not dimmed when the row is disabled, unlike NavEntry, which lowers its
            // alpha.
            Text(
                stringResource(R.string.chat_new),
                color = colors.ink,
                style = HanaType.body.copy(fontWeight = FontWeight.SemiBold),
            )
        }

        // Destinations, then the conversation list - which takes whatever height is
        // left and scrolls - then the footer, which stays on screen however long the
        // list gets.
        Column(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
            // These entries keep NavEntry's fillMaxWidth default, so each row spans the drawer
            // width.
            NavEntry(HanaIcons.clock, stringResource(R.string.drawer_plans), onClick = onPlans)
            NavEntry(HanaIcons.heart, stringResource(R.string.memory_and_skills), onClick = onMemory)
            NavEntry(HanaIcons.globe, stringResource(R.string.drawer_browser), onClick = onBrowser)
        }

        // Scroll back to the top whenever the first non-empty section changes.
        val listState = rememberLazyListState()
        // Names the first non-empty section. With no running rows but some pinned ones it is
        // "h-pinned"; when a task starts it becomes "h-running", which restarts the effect below.
        val topKey = when {
            sections.running.isNotEmpty() -> "h-running"
            sections.pinned.isNotEmpty() -> "h-pinned"
            sections.recent.isNotEmpty() -> "h-recent"
            else -> "end"
        }
        // Jumps to item 0, the search entry, without animation, so the newly first section is in
        // view.
        LaunchedEffect(topKey) { listState.scrollToItem(0) }
        // weight(1f) gives the list all leftover height, so a long list scrolls inside it instead
        // of pushing the footer off screen.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).lazyListScrollbar(listState),
            state = listState,
        ) {
            // Search entry at the top of the list.
            item {
                // The search entry is the list's first item, so it scrolls away with the
                // conversations.
                NavEntry(HanaIcons.search, stringResource(R.string.drawer_search), onClick = onSearch)
            }
            // Only the running section gets onScreens, which turns its header into the screens
            // link.
            drawerSection(sections.running, R.string.drawer_running, colors, newEnabled, onOpen, onConversationRect, onScreens)
            // Without onScreens, the pinned and recent headers use plain DrawerSectionHeader text.
            drawerSection(sections.pinned, R.string.drawer_pinned, colors, newEnabled, onOpen, onConversationRect)
            drawerSection(sections.recent, R.string.drawer_recent, colors, newEnabled, onOpen, onConversationRect)
        }
        // Footer pinned under the list, separated from it by a half-pixel hairline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // The line is drawn at y = 0 across the full width, on the row's top edge.
                    // drawBehind comes before padding, so the line spans the padding too.
                    drawLine(
                        color = colors.hair,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 0.5.dp.toPx(),
                    )
                }
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .testTag("drawer-footer"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A bare Modifier replaces NavEntry's fillMaxWidth default. Both footer entries then
            // wrap their content, and SpaceBetween puts them at opposite ends.
            NavEntry(HanaIcons.gear, stringResource(R.string.settings_title), modifier = Modifier, onClick = onSettings)
            NavEntry(
                HanaIcons.info,
                AboutCopy.TITLE,
                modifier = Modifier,
                onClick = onAbout,
                // Lit while the About page is showing.
                selected = aboutSelected,
                hasUpdate = hasUpdate,
            )
        }
    }
}

/**
 * Fills a lazy list from sections with its own keys: "h-…" headers, rows prefixed r-, p- and c-,
 * and a trailing "end" spacer. The busy note appears only when interactive is false. It goes under
 * the pinned header, or under the recent header when pinned is empty, and not at all when both are
 * empty. Rows report taps to onSelect and actions to onAction, and only rows with a non-null id
 * report anything.
 */
internal fun addDrawerSections(
    sections: DrawerSections,
    onBusyTap: () -> Unit,
    onSelect: (String) -> Unit,
    onAction: (DrawerConversation, String) -> Unit,
    interactive: Boolean,
    colors: com.dradedex.agent.ui.theme.HanaColors,
    list: LazyListScope,
) {
    if (sections.running.isNotEmpty()) {
        list.item(key = "h-running") { ChatDrawerRunningHeader(onTapOngoing = onBusyTap) }
        // The prefixes keep keys distinct across sections, which matters because a LazyColumn
        // rejects duplicate keys.
        list.items(sections.running, key = { "r-${it.id}" }) { c ->
            ChatDrawerItem(c, onSelect, onAction)
        }
    }
    // 占线提示：不可交互期间显示，落在其后第一个分组（置顶，否则「最近」）的 header 之下。
    fun addBusyNote(list: LazyListScope) {
        // The "busy" key is added at most once per call, because the recent branch calls this only
        // when pinned is empty.
        if (!interactive) list.item(key = "busy") { ChatDrawerBusyNote(colors) }
    }
    if (sections.pinned.isNotEmpty()) {
        list.item(key = "h-pinned") { ChatDrawerPinnedHeader() }
        addBusyNote(list)
        list.items(sections.pinned, key = { "p-${it.id}" }) { c ->
            ChatDrawerItem(c, onSelect, onAction)
        }
    }
    if (sections.recent.isNotEmpty()) {
        list.item(key = "h-recent") { ChatDrawerRecentHeader() }
        // Example: no pinned rows, some recent rows and interactive false give the recent header,
        // then the busy note, then the recent rows.
        if (sections.pinned.isEmpty()) addBusyNote(list) // 无置顶段 → 提示落在「最近」header 下
        list.items(sections.recent, key = { "c-${it.id}" }) { c ->
            ChatDrawerItem(c, onSelect, onAction)
        }
    }
    // 列表末端标记。
    list.item(key = "end") { ChatDrawerEndMarker() }
}

/**
 * Drawer 导航按钮行（46dp 高，文字 [HanaType.body] / ink / 无描边），[hasUpdate] 时文字旁带更新点。
 */
@Composable
private fun NavEntry(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    hasUpdate: Boolean = false,
    onClick: () -> Unit,
    /** Lights the entry for the page now showing. */
    selected: Boolean = false,
) {
    // Each entry is a 46dp row with an icon, then the label and an optional update dot.
    val colors = HanaTheme.colors
    // Order matters in this chain. clip comes before background and clickable, so the selected
    // tint and the press feedback stay inside NavShape. alpha comes after clickable, so only the
    // drawn content fades. The final padding spaces the content inside the row.
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(NavShape)
            .background(if (selected) colors.accentSoft else Color.Transparent)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            // disabled 仅降淡。
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The icon is decorative, because the label beside it names the entry.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(HanaSize.icon),
            tint = colors.ink2,
        )
        // 文字 + 可选更新点：一组 6dp 间距（图标→文字 14 的更大间距由外层 spacedBy 给出）。
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // softWrap false with one line keeps a long label on a single row inside the fixed
            // height.
            Text(label, color = colors.ink, style = HanaType.body, softWrap = false, maxLines = 1)
            if (hasUpdate) UpdateDot()
        }
    }
}

/** Section header for running tasks, with a clickable link to the screens view. */
@Composable
internal fun RunningLabel(onClick: () -> Unit) {
    val colors = HanaTheme.colors
    // Bottom alignment lines the link up with the bottom of the label, whose top padding is larger
    // than its bottom.
    Row(
        Modifier.fillMaxWidth().padding(end = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The weighted label box takes the free width, which pushes the link to the row's end.
        Box(Modifier.weight(1f)) {
            SectionLabel(stringResource(R.string.drawer_running))
        }
        // The link is clipped to NavShape before clickable, so its press feedback is rounded. The
        // asymmetric padding enlarges the tap area mostly toward the label side.
        Row(
            Modifier
                .clip(NavShape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 10.dp, top = 8.dp, end = 6.dp, bottom = 4.dp)
                .testTag("drawer-screens"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Both icons have no description, because the text between them names the link.
            Icon(HanaIcons.screens, null, Modifier.size(14.dp), tint = colors.ink3)
            Text(stringResource(R.string.drawer_screens), color = colors.ink2, style = HanaType.hint)
            Icon(HanaIcons.chevron, null, Modifier.size(10.dp), tint = colors.ink3)
        }
    }
}

/**
 * Uses the same padding as DrawerSectionHeader but SectionText instead of HanaType.hint;
 * RunningLabel uses it for its label.
 */
@Composable
private fun SectionLabel(s: String) {
    Text(
        s,
        Modifier.padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 6.dp),
        color = HanaTheme.colors.ink3,
        style = SectionText,
    )
}

// 会话行标题：13sp / w500。
private val conversationTitle =
    TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W500)

// 会话行时间：10sp / w400 mono。
private val conversationTime =
    TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W400, fontFamily = FontFamily.Monospace)

// Web 标记：10sp / w600。
private val conversationTag =
    TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W600)

/** 条目内容区：标题行（运行点/置顶/网页标记/时间/副标题）。 */
@Composable
fun ConversationRowContent(conversation: DrawerConversation) {
    // Lays out one row: the marks, the title, an optional web tag and the time, with a second line
    // for the subtitle.
    val colors = HanaTheme.colors
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Shown only for a current row that is not running. A running row shows the dot
            // instead, so the two marks never appear together.
            if (conversation.current && !conversation.running) {
                // 当前会话：左侧 accent 3dp 条。
                Box(
                    Modifier
                        .width(3.dp)
                        .height(14.dp)
                        .background(colors.accent, RoundedCornerShape(1.5.dp)),
                )
            }
            if (conversation.running) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(colors.accent, CircleShape),
                )
            }
            // Unlike the other marks, the pin icon has a content description, because nothing else
            // in the row tells that the conversation is pinned.
            if (conversation.pinned) {
                Icon(
                    imageVector = HanaIcons.pin,
                    contentDescription = stringResource(R.string.drawer_pinned_mark),
                    modifier = Modifier.size(14.dp).testTag("conversation-pin"),
                    tint = colors.ink3,
                )
            }
            // With no site, the title fills all leftover width, which pushes the time to the end.
            // With a site, it is not stretched, so the tag sits right after the title text.
            Text(
                text = conversation.title,
                modifier = Modifier.weight(1f, fill = conversation.site == null),
                color = colors.ink,
                style = conversationTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The web tag is shown only when the row has a site host. It shows PageAskCopy.WEB,
            // not the host itself.
            conversation.site?.let {
                val web = PageAskCopy.WEB
                Text(
                    text = web,
                    modifier = Modifier
                        .background(colors.accentSoft, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp)
                        .testTag("conversation-web"),
                    color = colors.accent,
                    style = conversationTag,
                    maxLines = 1,
                )
                // This empty box shares the weighted width with the title. Each may use up to half
                // of the leftover space, which limits how long the title can get before it is
                // ellipsized.
                Box(modifier = Modifier.weight(1f, fill = false))
            }
            // An empty time, for example from timeOf with an unknown id, hides this text instead
            // of leaving a padded gap.
            if (conversation.time.isNotEmpty()) {
                Text(
                    text = conversation.time,
                    modifier = Modifier.padding(start = 5.dp).testTag("conversation-time"),
                    color = colors.ink3,
                    style = conversationTime,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // The subtitle falls back to the site host. A finished row has an empty subtitle, so it
        // shows its host if it has one; a running concurrent row shows the running text instead.
        val subtitle = conversation.subtitle.ifEmpty { conversation.site.orEmpty() }
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.ink3,
                style = conversationTime,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Rounded shape shared by the nav entries, the new-chat button and the screens link.
 */
internal val NavShape = RoundedCornerShape(14.dp)

/**
 * Edits a conversation title. Saving passes the trimmed text to onSave, and a blank text disables
 * both the button and the keyboard Done action. Closing is left to the caller, through onSave or
 * onDismiss.
 */
@Composable
internal fun RenameConversationDialog(
    title: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts with the whole title selected so typing replaces it.
    val text = remember(title) {
        // The whole title starts selected, so typing replaces it. Because the state is keyed by
        // title, a new title resets the field.
        mutableStateOf(TextFieldValue(title, TextRange(0, title.length)))
    }
    val focus = remember { FocusRequester() }
    // runCatching keeps a failing requestFocus, for example before the field is attached, from
    // throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Saving is refused only for empty or whitespace-only text. For example, "  Trip  " is saved
    // as "Trip".
    val canSave = text.value.text.isNotBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rename_conversation_title)) },
        text = {
            KeyboardDismissArea {
                // The keyboard action checks canSave itself, because it is not disabled the way
                // the button is.
                val submit = {
                    if (canSave) onSave(text.value.text.trim())
                }
                StyledField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    placeholder = stringResource(R.string.rename_conversation_hint),
                    focusRequester = focus,
                    bringIntoView = true,
                    imeAction = ImeAction.Done,
                    onImeAction = submit,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(text.value.text.trim()) },
                enabled = canSave,
                modifier = Modifier.testTag("confirm-rename-conversation"),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Builds the dialog body from the title, plus a line for a running task and a plural line for
 * schedules when there are more than zero. For example, runningTask true and 2 schedules give
 * three lines. Confirm is always enabled, and the dialog closes only through its callbacks.
 */
@Composable
internal fun DeleteConversationDialog(
    title: String,
    impact: DeleteImpact,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val message = buildString {
        append(stringResource(R.string.drawer_delete_body, title))
        if (impact.runningTask) append("\n").append(stringResource(R.string.drawer_delete_running))
        if (impact.schedules > 0) {
            append("\n").append(trPlural(R.plurals.drawer_delete_schedules, impact.schedules))
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.drawer_delete_title)) },
        text = {
            Text(message, Modifier.testTag("delete-conversation-body"))
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("confirm-delete-conversation"),
            ) { Text(stringResource(R.string.drawer_delete_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Owns the drawer, the long-press menu and the dialogs around the chat content. Drawer-side
 * actions write to actingState, renameState, deleteState and giantState, and this function turns
 * those states into the menu, the dialogs and the blur. content receives a toggle that opens or
 * closes the drawer.
 */
@Composable
fun ChatWithDrawer(
  vm: ChatViewModel,
  check: Prerequisites.Check,
  reduceMotion: Boolean,
  conversations: () -> List<ConversationSummary>,
  conversationChanges: Flow<String> = emptyFlow(),
  titleFor: (String) -> String? = { "" },
  onPlans: () -> Unit,
  onMemory: () -> Unit,
  onBrowser: () -> Unit,
  onNewChat: () -> Unit = {},
  onSettings: () -> Unit,
  onHome: () -> Unit = {},
  enabled: Boolean = false,
  /** Opens the drawer when set. */
  reopen: Boolean = false,
  onReopened: () -> Unit = {},
  content: @Composable (() -> Unit) -> Unit,
) {
  val drawerState = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  // When reopen is set, the drawer snaps open without animation. onReopened is then called,
  // presumably so the caller can clear the flag.
  LaunchedEffect(reopen) {
    if (reopen) {
      drawerState.snapTo(DrawerValue.Open)
      onReopened()
    }
  }
  // These collected states are passed down unread, so the drawer content reads them only when it
  // recomposes.
  val uiState = vm.ui.collectAsState()
  val otherRunningState = vm.otherRunning.collectAsState()
  // Back over the drawer closes the drawer, not the chat under it.
  val drawerOpen = drawerState.targetValue == DrawerValue.Open || drawerState.isOpen
  val activity = LocalContext.current.findActivity()
  // handleBack receives whether the drawer is closed, the activity, the coroutine scope, the
  // motion setting and the drawer state.
  BackHandler { handleBack(!drawerOpen, activity, scope, reduceMotion, drawerState) }

  // This is a counter state handed to both the change collector and the drawer content. It starts
  // at 0.
  val revisionState = remember { mutableIntStateOf(0) }
  LaunchedEffect(conversationChanges) { conversationChanges.collect(ChatWithDrawerRevisionCollector(revisionState)) }

  val deletedState = vm.deleted.collectAsState()
  // Holds the row picked for the menu and the on-screen rect it reported. A non-null value opens
  // the menu.
  val actingState = remember { mutableStateOf<Pair<DrawerConversation, Rect>?>(null) }
  var acting by actingState
  // Menu progress from 0 to 1. It drives the blur radius, and the menu reads it through a lambda.
  val lift = remember { Animatable(0f) }
  // The long-press menu lifts in once a conversation is picked.
  LaunchedEffect(acting) {
    if (acting != null) {
      // Animates for 200ms with a decelerating easing, or snaps to 1 when reduceMotion is on.
      if (!reduceMotion) lift.animateTo(1f, tween(200, easing = HanaMotion.decelerate))
      else lift.snapTo(1f)
    }
  }

  val renameState = remember { mutableStateOf<DrawerConversation?>(null) }
  var renameTarget by renameState
  val deleteState = remember { mutableStateOf<Pair<DrawerConversation, DeleteImpact>?>(null) }
  var deleteTarget by deleteState
  // Passed into the drawer content. While it is true the shape dialog shows, and dismissing the
  // dialog sets it back to false.
  val giantState = remember { mutableStateOf(false) }
  var giant by giantState

  val menuOpen = acting != null
  Box(Modifier.fillMaxSize()) {
    // The title callback given to the drawer tries titleFor and falls back to ChatCopy.title of
    // the current exchanges when the result is null or blank. With the default titleFor, which
    // returns "", the fallback is always used.
    ModalNavigationDrawer(
      drawerContent = {
        ChatDrawerContent(
          drawerOpen, vm, check, scope, reduceMotion, drawerState, onPlans, onMemory, onBrowser, onNewChat, onSettings,
          uiState, onHome, enabled, revisionState, conversations,
          { id -> titleFor(id)?.takeIf { it.isNotBlank() } ?: ChatCopy.title(uiState.value.exchanges) },
          otherRunningState, deletedState, giantState, actingState,
        )()
      },
      // While the menu is up the drawer blurs behind it and leaves the semantics tree.
      modifier = if (!menuOpen) Modifier else Modifier
        .then(
          if (glassBlurSupported) Modifier.graphicsLayer {
            // The blur scales with lift. At lift 0.25, for example, the radius is a quarter of
            // MenuBlur.
            val blur = MenuBlur.toPx() * lift.value
            // Radii below half a pixel set no render effect at all, rather than applying a blur
            // too small to see.
            renderEffect = if (blur >= 0.5f) BlurEffect(blur, blur, TileMode.Clamp) else null
          } else Modifier
        )
        .clearAndSetSemantics {},
      drawerState = drawerState,
      gesturesEnabled = true,
      scrimColor = HanaTheme.colors.floatShadow.copy(alpha = 0.28f),
    ) {
      // The toggle closes the drawer when it is open or opening, snapping it shut under
      // reduceMotion. Otherwise it opens it through openChatDrawer.
      content {
        scope.launch {
          if (drawerState.targetValue == DrawerValue.Open || drawerState.isOpen) {
            if (reduceMotion) drawerState.snapTo(DrawerValue.Closed) else drawerState.close()
          } else {
            openChatDrawer(reduceMotion, drawerState)
          }
        }
      }
    }

    // The menu is drawn inside the same Box after the drawer, so it appears above the blurred
    // drawer.
    acting?.let { (row, anchor) ->
      val id = row.id
      // A row without an id gets no menu, though acting stays set.
      if (id != null) {
        ConversationMenu(
          row,
          anchor,
          { lift.value },
          { onPinSelected(vm, id, row, scope, reduceMotion, lift, actingState) },
          { onRenameSelected(row, renameState, scope, reduceMotion, lift, actingState) },
          { onDeleteSelected(row, vm, id, deleteState, scope, reduceMotion, lift, actingState) },
          { closeMenu(scope, reduceMotion, lift, actingState) },
        )
      }
    }
  }
  // The rename dialog stays up while renameTarget is set; cancelling clears it here.
  renameTarget?.let { row ->
    RenameConversationDialog(
      row.title,
      { newTitle -> renameConfirmed(row, renameState, vm, newTitle) },
      { renameTarget = null },
    )
  }
  // The delete dialog shows the DeleteImpact stored with the row. Cancel clears deleteTarget here.
  deleteTarget?.let { (row, impact) ->
    DeleteConversationDialog(
      row.title,
      impact,
      { deleteConfirmed(row, vm, deleteState) },
      { deleteTarget = null },
    )
  }
  // Shown while giant is true; its dismiss callback sets giant back to false.
  if (giant) {
    GrokBotShapeDialog { giant = false }
  }
}

/**
 * One drawer section: its header, the busy note while switching is off ([newEnabled] false), then
 * its rows. Nothing when the section is empty.
 */
internal fun LazyListScope.drawerSection(
    rows: List<DrawerConversation>,
    @StringRes title: Int,
    colors: HanaColors,
    newEnabled: Boolean,
    onOpen: (DrawerConversation) -> Unit,
    onConversationRect: (DrawerConversation, Rect) -> Unit,
    onScreens: (() -> Unit)? = null,
) {
    if (rows.isEmpty()) return
    // The header key uses the string resource id, so it differs per section. With onScreens the
    // header is the running label with the screens link; without it, it is plain text.
    item(key = "h-$title") { if (onScreens != null) ChatDrawerRunningLabelItem(onScreens)(this) else DrawerSectionHeader(stringResource(title)) }
    if (!newEnabled && title == R.string.drawer_running) item(key = "busy") { ChatDrawerBusyNoteItem(colors)(this) }
    // Both row builders are created up front. Each row then uses the running one in the running
    // section and the plain one elsewhere.
    val row = ChatDrawerConversationItem(rows, onOpen, onConversationRect)
    val running = ChatDrawerRunningTaskItem(rows, onOpen, onConversationRect)
    // Keys combine the resource id and the conversation id, so they stay unique across sections
    // because no conversation is listed twice.
    items(rows.size, key = { "$title-${rows[it].id}" }) { if (title == R.string.drawer_running) running(this, it) else row(this, it) }
}

/**
 * Plain section title text, padded like SectionLabel but styled with HanaType.hint.
 */
@Composable
private fun DrawerSectionHeader(text: String) {
    Text(
        text,
        Modifier.padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 6.dp),
        color = HanaTheme.colors.ink3,
        style = HanaType.hint,
    )
}

/** The running section's header; its link opens the screens of the running tasks. */
@Composable
internal fun ChatDrawerRunningHeader(onTapOngoing: () -> Unit) = RunningLabel(onTapOngoing)

/** A conversation row that reports its id on tap, and itself with its id on long press. */
@Composable
internal fun ChatDrawerItem(
    conversation: DrawerConversation,
    onSelect: (String) -> Unit,
    onAction: (DrawerConversation, String) -> Unit,
) = ConversationEntry(
    conversation,
    { it.id?.let(onSelect) },
    { row, _ -> row.id?.let { onAction(row, it) } },
)

/** The note that switching conversations waits while a task runs. */
@Composable
internal fun LazyItemScope.ChatDrawerBusyNote(colors: HanaColors) = ChatDrawerBusyNoteItem(colors)(this)

/**
 * Pinned section header, built from the localized pinned text.
 */
@Composable
internal fun ChatDrawerPinnedHeader() = DrawerSectionHeader(stringResource(R.string.drawer_pinned))

/**
 * Recent section header, built from the localized recent text.
 */
@Composable
internal fun ChatDrawerRecentHeader() = DrawerSectionHeader(stringResource(R.string.drawer_recent))

/** Room under the last row, so it clears the footer's hairline. */
@Composable
internal fun ChatDrawerEndMarker() = Spacer(Modifier.height(12.dp))

