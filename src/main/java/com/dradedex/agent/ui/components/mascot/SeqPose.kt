package com.dradedex.agent.ui.components.mascot

import androidx.compose.ui.graphics.Color

/**
 * 动画序列中的一个姿态点
 *
 *  - openL/openR: 左右两侧的张开度
 *  - eyeSx/eyeSy/eyeY: 眼睛的横纵缩放和纵向位置
 *  - bodyY/bodyScale/bodyRotate: 身体的纵向位置、缩放和旋转
 *  - color: 颜色
 */
class SeqPose(
    val openL: Float, val openR: Float,
    val eyeSx: Float, val eyeSy: Float, val eyeY: Float,
    val bodyY: Float, val bodyScale: Float, val bodyRotate: Float,
    val color: Color?
)
