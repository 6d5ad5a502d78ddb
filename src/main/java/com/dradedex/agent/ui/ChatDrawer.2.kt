package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.ui.components.GrokBotAvatar
import com.dradedex.agent.ui.components.lazyListScrollbar
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** Maximum width of the drawer. */
private val DrawerWidth = 304.dp

/** Outline of the drawer panel. */
private val DrawerShape: RoundedCornerShape = HanaShapes.floating

/** Outline of the new-chat button. */
private val NavShape: RoundedCornerShape = HanaShapes.r14x12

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
) {
    // The colours are read once here and captured by the drawBehind lambda below for the hairline.
    val colors = HanaTheme.colors
    // widthIn(max) comes before fillMaxWidth, so the drawer fills narrow screens but never exceeds
    // 304.dp. The inset padding sits inside the background, so the panel colour extends under the
    // status and navigation bars while the content stays clear of them.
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
                GrokBotAvatar(size = 32.dp, animated = false)
            }
            // weight(1f) lets the name column take the width left after the 42.dp avatar and the
            // spacing. The whole column shares onAvatar with the avatar box.
            Column(Modifier.weight(1f).clickable(onClick = onAvatar)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
                    // The label and the dot colour both come from the same readiness(check)
                    // result, so they always agree.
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
            // These entries sit outside the LazyColumn, so they stay in place while the
            // conversation list scrolls.
            NavEntry(HanaIcons.clock, stringResource(R.string.drawer_plans), onClick = onPlans)
            NavEntry(HanaIcons.heart, stringResource(R.string.memory_and_skills), onClick = onMemory)
            NavEntry(HanaIcons.globe, stringResource(R.string.drawer_browser), onClick = onBrowser)
        }

        // Scroll back to the top whenever the first non-empty section changes.
        val listState = rememberLazyListState()
        // The key names the first non-empty section in the order the sections are listed below,
        // and falls back to "end" when all three are empty. Changing which section leads changes
        // the key, while items added to or removed from the same leading section leave it
        // unchanged.
        val topKey = when {
            sections.running.isNotEmpty() -> "h-running"
            sections.pinned.isNotEmpty() -> "h-pinned"
            sections.recent.isNotEmpty() -> "h-recent"
            else -> "end"
        }
        // This also runs on first composition, so the list opens at the top. After that it reruns
        // only when topKey changes. Item 0 is the search entry, so that entry comes back into
        // view.
        LaunchedEffect(topKey) { listState.scrollToItem(0) }
        // weight(1f) gives the list only the height the other rows leave. The scrollbar reads the
        // same listState the list scrolls with.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).lazyListScrollbar(listState),
            state = listState,
        ) {
            // Search entry at the top of the list.
            item {
                // The search entry is the list's first item, so it scrolls away with the
                // conversations and is item 0 for the scroll reset.
                NavEntry(HanaIcons.search, stringResource(R.string.drawer_search), onClick = onSearch)
            }
            // The section order here has to match the order used for topKey. Otherwise the scroll
            // reset would follow the wrong section.
            drawerSection(sections.running, R.string.drawer_running, colors, newEnabled, onOpen, onConversationRect)
            drawerSection(sections.pinned, R.string.drawer_pinned, colors, newEnabled, onOpen, onConversationRect)
            drawerSection(sections.recent, R.string.drawer_recent, colors, newEnabled, onOpen, onConversationRect)
        }
        // Footer pinned under the list, separated from it by a half-pixel hairline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // This is drawn before the padding is applied, so the line spans the footer's
                    // full width. It runs along y = 0, so half of the centred stroke falls above
                    // the row.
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
            NavEntry(HanaIcons.gear, stringResource(R.string.settings_title), modifier = Modifier, onClick = onSettings)
            NavEntry(
                HanaIcons.info,
                AboutCopy.TITLE,
                modifier = Modifier,
                onClick = onAbout,
                // Lit while the About page is showing.
                selected = aboutSelected,
            )
        }
    }
}
