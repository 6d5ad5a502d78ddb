/*
 * Shows how long ago a recent item was opened, as one hint-styled line in the theme's ink3 colour.
 */
package com.dradedex.agent.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dradedex.agent.browser.RecentItem
import com.dradedex.agent.browser.StartPageModel
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaType

/** Single-line relative time of a recent card. */
@Composable
internal fun RecentCardMeta(item: RecentItem, now: Long, colors: HanaColors) {
    // Both times go to StartPageModel.relativeTime, so now must use the same millisecond clock as
    // openedAtMs.
    val rel = StartPageModel.relativeTime(item.openedAtMs, now)
    Text(
        rel,
        style = HanaType.hint,
        color = colors.ink3,
        maxLines = 1,
    )
}
