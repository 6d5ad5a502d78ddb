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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

// A selectable card with an icon, a title, a caption and a status pill.
@Composable
private fun FreeBentoCard(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    status: String,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit
) {
    val c = HanaTheme.colors
    // The surface and the border share one shape, so the outline follows the same 14.dp corners.
    val shape = RoundedCornerShape(14.dp)
    // Padding is applied after clickable, so the whole card, padding included, is the tap target.
    // A selected card gets a 1.5.dp ink border instead of the 0.5.dp edge one.
    Column(
        modifier
            .cardSurface(c, shape)
            .let { m ->
                if (selected) m.border(1.5.dp, c.ink, shape) else m.border(0.5.dp, c.edge, shape)
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // icon + mini status
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Box(
                Modifier.size(24.dp).background(c.fill, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description; the title text carries the meaning.
                Icon(
                    icon, null, Modifier.size(13.dp),
                    tint = if (selected) c.ink else c.ink2
                )
            }
            // The tone is always Ok, whatever the status text says.
            StatusPill(status, PillTone.Ok)
        }
        // The title and subtitle are held to one line with an ellipsis, so long text never makes
        // the card taller.
        Text(
            title,
            Modifier.padding(top = 7.dp),
            color = c.ink,
            style = HanaType.bodyStrong.copy(fontSize = 14.sp),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
        )
        Text(
            subtitle,
            Modifier.padding(top = 2.dp),
            color = c.ink2,
            style = HanaType.caption.copy(fontSize = 11.sp),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
        )
        // 底部 tip — 标注状态
        Row(
            Modifier.fillMaxWidth().padding(top = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Only the selected card shows the check mark. Other cards show a hint in the dimmer
            // ink3.
            if (selected) {
                Icon(HanaIcons.check, null, Modifier.size(12.dp), tint = c.ink)
                Text(
                    "当前选用", color = c.ink, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                Text(
                    "点击选用", color = c.ink3, fontSize = 11.sp
                )
            }
        }
    }
}
