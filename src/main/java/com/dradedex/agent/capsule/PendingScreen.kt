package com.dradedex.agent.capsule

import androidx.compose.ui.graphics.ImageBitmap
import com.dradedex.agent.core.userscreen.CapturedScreen

/** 待处理截图：原截图 + 可空的预览缩略图。 */
data class PendingScreen(
    val shot: CapturedScreen,
    val thumb: ImageBitmap?,
)
