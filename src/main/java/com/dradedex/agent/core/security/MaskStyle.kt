/*
 * Rendering choices for masking a region: pixel blur or solid fill.
 */
package com.dradedex.agent.core.security

enum class MaskStyle {
    PIXELATE_BLUR,   // 马赛克
    SOLID_MASK,      // 纯色遮罩
}
