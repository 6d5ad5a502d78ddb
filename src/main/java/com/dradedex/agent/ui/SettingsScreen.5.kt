package com.dradedex.agent.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

// Draws one tappable settings card with an icon, a title, a subtitle and an optional trailing slot.
@Composable
private fun BentoSettingTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    background: Color = HanaTheme.colors.fill,
    iconTint: Color = HanaTheme.colors.ink,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = HanaTheme.colors
    val tileShape = RoundedCornerShape(14.dp)
    // Modifier order matters here: clip comes before clickable so the ripple stays inside the
    // rounded corners, and padding comes after clickable so the whole tile, padding included, is
    // the touch target.
    Column(
        modifier = modifier
            .cardSurface(colors, tileShape)
            .clip(tileShape)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // SpaceBetween pushes the trailing slot to the right edge; when trailing is null, the icon
        // simply sits at the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 15dp icon centred in this 28dp badge leaves 6.5dp on each side.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(background, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative: the title and subtitle text describe the tile, so it has
                // no content description.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = iconTint,
                )
            }
            trailing?.invoke()
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Both lines keep to one line with an ellipsis, so long text never grows the tile's
            // height.
            Text(
                text = title,
                style = HanaType.bodyStrong.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                color = colors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                style = HanaType.caption.copy(fontSize = 12.5.sp),
                color = colors.ink2,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
