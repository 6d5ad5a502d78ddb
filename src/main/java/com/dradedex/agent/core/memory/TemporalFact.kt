package com.dradedex.agent.core.memory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 一条「有有效期」的事实 —— temporal knowledge graph edge（subject → relation → object）。
 *
 * [invalidAt] 为 null 表示事实至今仍成立；非空即该事实在该时刻起已失效。
 * [supersededBy] 是取代本事实的新事实 id。
 */
@Serializable
data class TemporalFact(
    val id: String,
    val subject: String,
    val relation: String,
    @SerialName("object") val objectValue: String,
    val validFrom: Long,
    val invalidAt: Long? = null,
    val supersededBy: String? = null,
    /** 来源：支撑该事实的原文 quote。 */
    val source: String? = null,
) {
    /**
     * Ignores validFrom, so a fact whose validFrom is still in the future counts as active. Use
     * isValidAt to check a point in time.
     */
    val isActive: Boolean get() = invalidAt == null

    /** 在时刻 [atMs] 是否成立  —— validFrom <= atMs < invalidAt（或仍在成立期）。 */
    fun isValidAt(atMs: Long): Boolean =
        validFrom <= atMs && (invalidAt == null || atMs < invalidAt)
}
