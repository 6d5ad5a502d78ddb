package com.dradedex.agent.ui.components

/** 값 라인의 값 톤. */
enum class ValueTone {
    /**
     * Link has no matching tone in TileTone or TagTone.
     */
    Plain, Ok, Warn, Bad, Link
}
