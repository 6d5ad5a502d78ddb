/*
 * Fills caller-supplied refs with the pre-action snapshot and frame, so one suspend call can
 * return both values.
 */
package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.visual.FrameGrid

import kotlin.jvm.internal.Ref

/**
 * 取操作前的基线：先用 [peek] 取快照，再取当前帧。
 */
internal suspend fun ScreenSession.probeBeforeFrame(
    before: Ref.ObjectRef<ScreenSnapshot?>,
    frame: Ref.ObjectRef<FrameGrid?>,
) {
    before.element = peek()
    frame.element = grid()
}
