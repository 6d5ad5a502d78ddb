/*
 * Defines the avatar shapes; declaration order sets GrokBotTheme.nextShape's cycle.
 */
package com.dradedex.agent.ui.components

/**
 * 头像形状枚举
 */
enum class GrokBotShape(val title: String, val iconText: String) {
    Circle("圆球", "⚪"),
    Triangle("三角", "🔺"),
    Square("方块", "⬛"),
    Diamond("菱星", "🔷")
}
