/*
 * Frame-only counterpart of probeBeforeFrame that writes nothing but the frame ref.
 */
package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.visual.FrameGrid

import kotlin.jvm.internal.Ref

/**
 * 只取当前帧。
 */
internal suspend fun ScreenSession.probeFrame(frame: Ref.ObjectRef<FrameGrid?>) {
    frame.element = grid()
}
