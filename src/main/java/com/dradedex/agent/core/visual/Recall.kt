package com.dradedex.agent.core.visual

/**
 * 스냅샷 회상 항목 — 스냅샷 id, step, 앱, 이미지, 요소 텍스트.
 */
class Recall(
    val id: Int,
    val step: Int,
    val app: String?,
    val png: ByteArray?,
    val elementsText: String,
)
