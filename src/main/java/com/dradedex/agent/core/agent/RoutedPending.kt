package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ToolSpec

/** The routed model call run as the pending deferred. */
internal suspend fun routedPending(
    loop: AgentLoop, history: List<Message>, toolSpecs: List<ToolSpec>,
    track: StepTrack, step: Int, onText: (String) -> Unit,
): RoutedOutcome = loop.caller.routed(history, toolSpecs, track, step, onText)
