/*
 * Forwards a voice drop and its hold-to-talk state to the controller's spoken handler.
 */
package com.dradedex.agent.capsule

import com.dradedex.agent.voice.HoldToTalk

internal fun CapsuleController.talkSpoken(drop: CapsuleVoice.Drop, state: HoldToTalk.State) {
    spoken(drop, state)
}
