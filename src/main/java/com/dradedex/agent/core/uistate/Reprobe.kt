/*
 * Same steps as probeBeforeFrame, but stores the results on an EffectProbe instead of refs.
 */
package com.dradedex.agent.core.uistate

/** 重新取快照和当前帧，写回 [p]。 */
internal suspend fun ScreenSession.reprobe(p: EffectProbe) {
    p.before = peek()
    p.frame = grid()
}
