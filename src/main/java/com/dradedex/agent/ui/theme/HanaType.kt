package com.dradedex.agent.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text styles. Colours come from the caller (HanaTheme.colors), so they hold size and weight. */
object HanaType {
    val title = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
    val bodyDefault = body
    val bodyStrong = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
    val value = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val label = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    val sub = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val hint = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
}

object HanaShapes {
    val card = RoundedCornerShape(16.dp)
    val pill = RoundedCornerShape(percent = 50)
    val floating = RoundedCornerShape(24.dp)
    /** A sent message: round everywhere except the tail corner at the bottom end. */
    val userBubble = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 6.dp, bottomStart = 18.dp)
    val r14x12 = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 12.dp, bottomStart = 12.dp)
}

object HanaMotion {
    /** Fast start, gentle stop: for things arriving on screen. */
    val decelerate: Easing = CubicBezierEasing(0f, 0f, 0.2f, 1f)
}

object HanaSize {
    val icon: Dp = 20.dp
    /** Smallest height of the chat composer bar. */
    val composer: Dp = 52.dp
}

object HanaSpace {
    val s4: Dp = 4.dp
    val s24: Dp = 24.dp
    /** Horizontal page margin. */
    val page: Dp = 16.dp
}
