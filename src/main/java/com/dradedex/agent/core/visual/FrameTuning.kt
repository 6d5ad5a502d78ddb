package com.dradedex.agent.core.visual

/**
 * 프레임 비교 휴리스틱 상수.
 */
object FrameTuning {
    /** 그리드 해상도 — 24×48 = 1152셀. */
    const val GRID_COLS = 24
    /**
     * These set the grid size FrameGrid.sample produces, and grids of different sizes never
     * compare.
     */
    const val GRID_ROWS = 48
    /** 그리드 셀이 "변했다"고 볼 휘도 차이 (0..255). 이 값을 넘어야 변한 셀로 본다. */
    const val CELL_DELTA = 16
    /** 프레임 시각 변화로 "눈에 띄는 움직임"이 있었다고 볼 전체 변화율. */
    const val FRAME_VISIBLE = 0.01
    /** 프레임 시각 변화로 "화면 전환(큰 변화)"이라고 볼 전체 변화율. */
    const val FRAME_LARGE = 0.25
    /** 영역 변화율이 이 이상이면 "그 영역에 반응이 있다". */
    const val REGION_VISIBLE = 0.15
}
