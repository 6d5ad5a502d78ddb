package com.dradedex.agent.core.agent

import com.dradedex.agent.core.prompt.Feedback

/**
 * Getters, not stored values: each read looks up the Feedback text again.
 */
internal val REPLAY_SOURCE get() = Feedback.get("replay_source")
internal val REPLAY_SCREEN_HEADER get() = Feedback.get("replay_screen_header")
internal val REPLAY_NO_SCREEN get() = Feedback.get("replay_no_screen")
