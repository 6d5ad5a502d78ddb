package com.dradedex.agent.core.visual

/**
 * 프레임 사이 화면 변화량.
 * whole: 그리드 셀 중 휘도 차이가 16을 넘은 셀의 비율. region: 지정 영역 안에서의 변화율.
 */
data class FrameChange(val whole: Double, val region: Double?) {
    /**
     * The thresholds match FrameTuning's FRAME_VISIBLE and REGION_VISIBLE, and a null region
     * counts as 0.
     */
    val visible: Boolean get() = whole >= 0.01 || (region ?: 0.0) >= 0.15
    val large: Boolean get() = whole >= 0.25
}
