package com.dradedex.agent.core.visual

/**
 * 화면을 24×48 회색 그리드로 축약한 시각 시그니처 (1152셀).
 * before/after 프레임의 셀 변화량 비교에 쓴다. 인식(판단)은 안 한다 — 변화 뿐.
 */
class FrameGrid(val cols: Int, val rows: Int, val luma: IntArray) {
    init { require(luma.size == cols * rows) }

    companion object {
        private const val SAMPLES = 2

        /** pixel(x, y) → ARGB 로 셀 안의 2×2 지점을 샘플링해 평균 휘도를 낸다. */
        fun sample(width: Int, height: Int, pixel: (Int, Int) -> Int): FrameGrid? {
            val cw = width / FrameTuning.GRID_COLS
            val ch = height / FrameTuning.GRID_ROWS
            // A screen narrower than 24 or shorter than 48 pixels would give empty cells, so no
            // grid is returned.
            if (cw == 0 || ch == 0) return null
            val luma = IntArray(FrameTuning.GRID_COLS * FrameTuning.GRID_ROWS)
            for (r in 0 until FrameTuning.GRID_ROWS) for (c in 0 until FrameTuning.GRID_COLS) {
                var sum = 0
                for (sy in 0 until SAMPLES) for (sx in 0 until SAMPLES) {
                    // The samples sit at 1/4 and 3/4 of each cell. For example, a cell width of 45
                    // gives offsets 11 and 33.
                    sum += luma(pixel(c * cw + cw * (2 * sx + 1) / 4, r * ch + ch * (2 * sy + 1) / 4))
                }
                luma[r * FrameTuning.GRID_COLS + c] = sum / (SAMPLES * SAMPLES)
            }
            return FrameGrid(FrameTuning.GRID_COLS, FrameTuning.GRID_ROWS, luma)
        }

        /**
         * Integer weights of 3:6:1 over 10 keep the result within 0..255.
         */
        private fun luma(p: Int): Int = ((p shr 16 and 0xFF) * 3 + (p shr 8 and 0xFF) * 6 + (p and 0xFF)) / 10
    }
}
