package com.dradedex.agent.ui.components

import androidx.compose.ui.graphics.Color

import com.dradedex.agent.ui.theme.HanaColors

/** 타일 톤 — [colors] 는 (연한 배경색, 진한 전경색) 짝을 돌려준다. */
enum class TileTone {
    Neutral, Accent, Ok, Warn, Bad;

    /**
     * The first value is the soft background and the second the strong foreground; Neutral uses
     * ink as its foreground.
     */
    fun colors(c: HanaColors): Pair<Color, Color> = when (this) {
        Neutral -> c.neutralSoft to c.ink
        Accent -> c.accentSoft to c.accent
        Ok -> c.okSoft to c.ok
        Warn -> c.warnSoft to c.warn
        Bad -> c.badSoft to c.bad
    }
}
