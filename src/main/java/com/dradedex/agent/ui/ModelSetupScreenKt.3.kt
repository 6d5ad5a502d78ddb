package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

// A tile that shows a role's icon, title, subtitle and value.
@Composable
private fun RoleBentoTile(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    value: String,
    icon: ImageVector,
    iconBg: Color,
    iconTint: Color,
    free: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val c = HanaTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // Order matters: clip comes before clickable so the press ripple stays inside the rounded
    // shape, and padding comes last so the padded area is also clickable and carries the test tag.
    Column(
        modifier = modifier
            .cardSurface(c, shape)
            .border(0.5.dp, c.edge, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween keeps the icon at the start and the pill or chevron at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(iconBg, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the icon is decorative and the title text
                // carries the meaning.
                Icon(icon, null, Modifier.size(15.dp), tint = iconTint)
            }
            // A free role shows the status pill in place of the chevron, so the two never appear
            // together.
            if (free) StatusPill("完全免费", tone = PillTone.Ok)
            else Icon(HanaIcons.chevron, null, Modifier.size(13.dp), tint = c.ink3)
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, color = c.ink, style = HanaType.bodyStrong.copy(fontSize = 13.5.sp))
            Text(subtitle, color = c.ink3, style = HanaType.caption.copy(fontSize = 11.sp))
        }
        // 当前值单行显示，过长时以省略号结尾。
        Text(
            text = value,
            color = c.accent,
            style = HanaType.bodyStrong.copy(fontSize = 13.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
