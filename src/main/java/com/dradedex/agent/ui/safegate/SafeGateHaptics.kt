/*
 * Wraps HapticManager.trigger with one function per gate feedback moment, each passing the
 * caller's Context and a fixed HapticPattern, so gate code names the moment rather than the
 * pattern.
 */
package com.dradedex.agent.ui.safegate

import android.content.Context
import com.dradedex.agent.ui.haptic.HapticManager
import com.dradedex.agent.ui.haptic.HapticPattern

object SafeGateHaptics {

    fun triggerLightTick(context: Context) = HapticManager.trigger(context, HapticPattern.LightTick)

    fun triggerElasticSnap(context: Context) = HapticManager.trigger(context, HapticPattern.ElasticSnap)

    fun triggerSuccessBloom(context: Context) = HapticManager.trigger(context, HapticPattern.SuccessBloom)

    fun triggerGateWarning(context: Context) = HapticManager.trigger(context, HapticPattern.GateWarning)

    /**
     * Plays SuccessBloom, the same pattern as triggerSuccessBloom.
     */
    fun triggerClickThump(context: Context) = HapticManager.trigger(context, HapticPattern.SuccessBloom)

}
