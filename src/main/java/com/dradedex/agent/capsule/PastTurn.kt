package com.dradedex.agent.capsule

import com.dradedex.agent.core.agent.Turn

/** 窗内回看的一轮：对话轮 + 位点列表。 */
data class PastTurn(
    val turn: Turn,
    val places: List<String> = emptyList(),
)
