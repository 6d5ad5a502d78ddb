package com.dradedex.agent.core.uistate

import kotlin.math.roundToInt

/** [v] pixels on an axis of [size] pixels, on the 0..1000 scale; 0 when the size is unknown. */
fun normalize(v: Int, size: Int): Int =
    if (size <= 0) 0 else (v * 1000.0 / size).roundToInt().coerceIn(0, 1000)

@JvmName("normalizeInt")
fun Int.normalize(size: Int): Int = normalize(this, size)
