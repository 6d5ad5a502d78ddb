/*
 * Re-putting an existing key keeps its age, and the 257th distinct key evicts the oldest.
 */
package com.dradedex.agent.core.uistate

/**
 * 已签发的键集（[ScreenSession.issued]），按插入顺序保存，超过 256 个时丢弃最早的一项。
 */
class EffectMap : LinkedHashMap<String, Unit>() {
    override fun removeEldestEntry(eldest: Map.Entry<String, Unit>?): Boolean = size > 256
}
