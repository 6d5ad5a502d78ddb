/*
 * Holds the chosen avatar shape in a StateFlow and saves it by enum name to private
 * SharedPreferences. Until init runs, collectors see the Circle default. setShape updates the flow
 * before the asynchronous apply write, and nextShape routes through setShape.
 */
package com.dradedex.agent.ui.components

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Grok 机器人形状配置管理器
 */
object GrokBotTheme {
    private const val PREFS_NAME = "grok_bot_theme_prefs"
    private const val KEY_SHAPE = "active_bot_shape"

    private val _currentShape = MutableStateFlow(GrokBotShape.Circle)
    val currentShape: StateFlow<GrokBotShape> = _currentShape.asStateFlow()

    /**
     * 初始化配置
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_SHAPE, GrokBotShape.Circle.name)
        // An unknown saved name makes valueOf throw, so Circle is used instead.
        _currentShape.value = try {
            GrokBotShape.valueOf(saved ?: GrokBotShape.Circle.name)
        } catch (e: Exception) {
            GrokBotShape.Circle
        }
    }

    /**
     * 设置形状并保存
     */
    fun setShape(context: Context, shape: GrokBotShape) {
        _currentShape.value = shape
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SHAPE, shape.name)
            .apply()
    }

    /**
     * 循环切换形状
     */
    fun nextShape(context: Context) {
        val shapes = GrokBotShape.values()
        val currentIndex = _currentShape.value.ordinal
        // From Diamond (ordinal 3) of four shapes, (3 + 1) % 4 = 0 wraps to Circle.
        val nextIndex = (currentIndex + 1) % shapes.size
        setShape(context, shapes[nextIndex])
    }
}
