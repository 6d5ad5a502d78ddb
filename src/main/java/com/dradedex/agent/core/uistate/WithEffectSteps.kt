/*
 * Judges an action's effect against the probe's baseline snapshot and retries once if the verdict
 * is NoEffect. Both passes write the limit and effect refs, and the second verdict replaces the
 * first.
 */
package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.visual.FrameGrid

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonObject

/** 操作后判定 effect，并查找限流提示。 */
internal suspend fun ScreenSession.withEffectSteps(
    fresh: Boolean, portWaited: Boolean,
    limit: Ref.ObjectRef<String?>, probe: EffectProbe, effect: Ref.ObjectRef<ActionEffect?>,
    verb: Verb, port: PortFacts, region: List<Int>,
    target: UiElement?, typed: String?, c: JsonObject,
) {
    // 快照不是刚取的、端口也没等过时，先等屏稳定
    if (!fresh && !portWaited) settle(350L)
    // When fresh, there is no settle or peek, and lastSnapshot is used directly.
    val snapshot = if (fresh) lastSnapshot else peek()
    limit.element = LimitNotice.find(probe.before, snapshot)
    effect.element = withEffectJudge(verb, probe, port, region, target, typed, c, snapshot, grid())
    // 首判为 NoEffect 时，最多等 200ms 屏变化后再判一次
    if (effect.element?.kind != EffectKind.NoEffect) return
    // Waits up to 200ms, and the re-judge runs whether or not the screen changed.
    screen.awaitChange(200L)
    val after = peek()
    // 首判已找到的限流提示优先保留
    limit.element = limit.element ?: LimitNotice.find(probe.before, after)
    effect.element = withEffectJudge(verb, probe, port, region, target, typed, c, after, grid())
}
