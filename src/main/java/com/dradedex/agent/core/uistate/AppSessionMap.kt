/*
 * Reads also refresh order, so a sixth insert evicts the least recently touched key.
 */
package com.dradedex.agent.core.uistate

/**
 * 各应用最近的屏状态，按访问顺序排列，超过 5 个时丢弃最久未用的一项。
 */
class SessionStashMap : LinkedHashMap<String, AppScreenState>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: Map.Entry<String, AppScreenState>?): Boolean = size > 5
}
