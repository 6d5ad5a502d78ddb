package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

private val NavShape = RoundedCornerShape(8.dp)

private val SectionText = TextStyle(fontSize = 11.sp)

/** Section header for running tasks, with a clickable link to the screens view. */
@Composable
private fun RunningLabel(onClick: () -> Unit) {
    val colors = HanaTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(end = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The weight takes the leftover width, which pushes the screens link to the end of the
        // row.
        Box(Modifier.weight(1f)) {
            SectionLabel(stringResource(R.string.drawer_running))
        }
        // clip comes before clickable so the press ripple stays inside the rounded shape. Padding
        // comes after clickable so the padded area is part of the touch target.
        Row(
            Modifier
                .clip(NavShape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 10.dp, top = 8.dp, end = 6.dp, bottom = 4.dp)
                .testTag("drawer-screens"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icons have no content description because the text beside them already names the
            // link.
            Icon(HanaIcons.screens, null, Modifier.size(14.dp), tint = colors.ink3)
            Text(stringResource(R.string.drawer_screens), color = colors.ink2, style = HanaType.hint)
            Icon(HanaIcons.chevron, null, Modifier.size(10.dp), tint = colors.ink3)
        }
    }
}

/**
 * Section header text. It is padded 24dp on both sides.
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
