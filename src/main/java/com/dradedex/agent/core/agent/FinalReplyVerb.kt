package com.dradedex.agent.core.agent

import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.Verb

/** The final reply resolves verbs through the dispatcher. */
internal fun ToolDispatcher.finalReplyVerb(): (String) -> Verb = this::verb
