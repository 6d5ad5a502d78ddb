package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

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
    val colors = HanaTheme.colors
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The accent bar shows only for the current conversation when it is not running, so
            // the bar and the running dot never appear together; the dot takes precedence.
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
            if (conversation.pinned) {
                Icon(
                    imageVector = HanaIcons.pin,
                    contentDescription = stringResource(R.string.drawer_pinned_mark),
                    modifier = Modifier.size(14.dp).testTag("conversation-pin"),
                    tint = colors.ink3,
                )
            }
            // The title fills the remaining width only when there is no site. With a site, the
            // title and the spacer after the Web tag are both weighted with fill = false, so they
            // share the leftover space without being stretched.
            Text(
                text = conversation.title,
                modifier = Modifier.weight(1f, fill = conversation.site == null),
                color = colors.ink,
                style = conversationTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Any non-null site shows the Web tag, including an empty string.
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
                Box(modifier = Modifier.weight(1f, fill = false))
            }
            // When the time is empty, the whole text is skipped, so its 5dp start padding leaves
            // no gap.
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
        // The subtitle falls back to the site. If both are empty, the second line is omitted
        // entirely.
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
