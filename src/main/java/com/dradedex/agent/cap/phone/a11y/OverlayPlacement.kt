package com.dradedex.agent.cap.phone.a11y

/**
 * 遮罩窗口的站点。[gravity] 为 WindowManager gravity 常量，[x]/[y] 为相对它的偏移。
 */
data class OverlayPlacement(val gravity: Int, val x: Int = 0, val y: Int = 0)
