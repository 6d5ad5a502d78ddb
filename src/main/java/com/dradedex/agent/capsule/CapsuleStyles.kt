package com.dradedex.agent.capsule

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text of a chat bubble in the capsule card. */
val Body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)

/** A step line in the card's step list. */
val Step = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)

/** The user's bubble in the card's thread: rounded, with a small corner at the bottom end. */
val BubbleShape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 4.dp, bottomStart = 14.dp)
