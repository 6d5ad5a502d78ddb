package com.dradedex.agent.core.security

/** A pixel-space region that must be masked. */
data class RedactionRegion(
    /** Absolute pixel rectangle expressed as [left, top, right, bottom]. */
    val bounds: List<Int>,
    /** Sensitive category that caused this region to be redacted. */
    val category: SensitiveCategory,
    /** Rendering strategy to apply to [bounds]. */
    val style: MaskStyle = MaskStyle.PIXELATE_BLUR,
    /** Classifier confidence for the redacted region. */
    val confidence: Float = 1.0f,
    /** Optional text associated with this region. */
    val labelZh: String = "",
) {
    init {
        // Any other length throws IllegalArgumentException; only the count is checked, not the
        // coordinate order or range.
        require(bounds.size == 4) { "bounds must be [left, top, right, bottom]" }
    }
}
