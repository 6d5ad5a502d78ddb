package com.dradedex.agent.core.memory

import com.dradedex.agent.core.model.Message

/**
 * Everything the pre-compaction flush needs, bundled into a single parameter.
 *
 *  - [aboutToCompact] is the span about to be folded into the summary; [history] is passed whole.
 *  - [contextTokens] is the measured input token count.
 *  - [currentSize] is the current context size; [trigger] is the compaction threshold.
 *  - [aggressive] marks an in-loop re-compaction; [reason] tells why the flush was triggered.
 */
data class PreCompactFlushRequest(
    val history: List<Message>,
    val aboutToCompact: List<Message>,
    val contextTokens: Int,
    val currentSize: Int,
    val trigger: Int,
    val aggressive: Boolean,
    val reason: FlushTriggerReason,
)
