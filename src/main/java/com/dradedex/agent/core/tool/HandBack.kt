package com.dradedex.agent.core.tool

/** 人动完手后交回的结果。[outcome] 是结局,[userFinished] 表示用户自己做完了。 */
data class HandBack(
    val outcome: HandBackOutcome,
    val userFinished: Boolean = false,
    val durationMs: Long? = null,
    val inputCount: Int? = null,
    val stoppedAt: String? = null,
    val note: String? = null,
)
