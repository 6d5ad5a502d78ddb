package com.dradedex.agent.ui.components

/**
 * 텔레메트리 스트립 한 구간.
 *
 * @param name 구간 이름
 * @param durationMs 구간 길이(ms)
 * @param colorHex 이 구간을 칠할 색 값
 */
data class TelemetryStage(
    val name: String,
    val durationMs: Long,
    val colorHex: Long,
)
