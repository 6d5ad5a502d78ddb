package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaSize
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

private val NavShape = RoundedCornerShape(AgentConfig.RadiusSm)

private fun addDrawerSections(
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
        // Each section prefixes its keys ("r-", "p-", "c-") so a conversation listed in both
        // running and another section still gets a unique lazy-list key.
        list.items(sections.running, key = { "r-${it.id}" }) { c ->
            ChatDrawerItem(c, onSelect, onAction)
        }
    }
    // 占线提示：不可交互期间显示，落在其后第一个分组（置顶，否则「最近」）的 header 之下。
    fun addBusyNote(list: LazyListScope) {
        // Only called from the first non-empty header after running, so the note appears at most
        // once.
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
        // When both pinned and recent are empty, the busy note is never added, even if running
        // items exist.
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
) {
    val colors = HanaTheme.colors
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(NavShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            // disabled 仅降淡。
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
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
            // A single unwrapped line keeps long labels from pushing the row past its fixed 46dp
            // height.
            Text(label, color = colors.ink, style = HanaType.body, softWrap = false, maxLines = 1)
            if (hasUpdate) UpdateDot()
        }
    }
}
