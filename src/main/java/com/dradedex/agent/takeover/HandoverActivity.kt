package com.dradedex.agent.takeover

/** takeover 동안의 기록 — 입력 횟수와 멈춘 화면. */
data class HandoverActivity(
    val inputCount: Int,
    val stoppedAt: String?,
)
