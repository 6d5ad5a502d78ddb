package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.browser.SiteFace

/** The shape of the small tiles in lists. */
internal val miniShape: Shape = RoundedCornerShape(8)

/** The initial's style on a small tile. */
internal val initialSmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color.White)

/** The initial's style on a start-page tile. */
internal val initialLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Color.White)

/** A site's tile: its initial on its colour. */
@Composable
fun SiteTile(face: SiteFace, size: Dp, shape: Shape, style: TextStyle) {
    Box(
        Modifier.size(size).clip(shape).background(Color(face.color)),
        contentAlignment = Alignment.Center,
    ) {
        Text(face.initial, style = style)
    }
}
