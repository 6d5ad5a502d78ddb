package com.dradedex.agent.core.eval

import kotlinx.serialization.Serializable

/**
 * 任务变体：同一目标用不同的 [goal] 措辞表达。
 * [checks] 可选，缺省为 null。
 */
@Serializable
data class Variant(
    val goal: String,
    val checks: List<Check>? = null,
)
