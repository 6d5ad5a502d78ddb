package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

/** A small tile with a glyph ([icon], the search glass by default) instead of a site. */
@Composable
fun SearchMini(icon: ImageVector = HanaIcons.search) {
    Box(
        Modifier.size(28.dp).clip(miniShape).background(HanaTheme.colors.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = HanaTheme.colors.accent, modifier = Modifier.size(16.dp))
    }
}
