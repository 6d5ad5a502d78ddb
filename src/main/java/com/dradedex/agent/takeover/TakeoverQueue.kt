package com.dradedex.agent.takeover

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * takeover 대기열 — 입력 권한을 **한 번에 한 엔트리만** 쥔다.
 *
 * 맨 앞 엔트리가 빠져서 새 맨 앞이 생기면 그 엔트리에 [Takeover.reachedFront] 를 건다.
 * 순번은 [isFirst] / [ahead] / [behind] 로 읽고, [changes] 가 합류·이탈마다 오른다.
 */
class TakeoverQueue {
    private val waiting = mutableListOf<Takeover>()

    private val _changes = MutableStateFlow(0)

    /** 순번 변경(합류/이탈)마다 오르는 눈금 — 값이 아니라 "바뀜"만 의미. */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /** 대기에 합류 — 이미 있으면 무시. 눈금을 올린다. */
    @Synchronized
    fun join(owner: Takeover) {
        // Membership is by identity, not equals, and a duplicate join leaves changes unchanged.
        if (waiting.any { it === owner }) return
        waiting += owner
        _changes.value = _changes.value + 1
    }

    /**
     * 대기에서 이탈 — 대기였으면 눈금을 올리고, 그게 맨 앞이었다면 새 맨 앞에 [Takeover.reachedFront] 를 lock 밖에서 건다.
     */
    fun leave(owner: Takeover) {
        val front = synchronized(this) {
            // Read before removal, because afterwards the first element is already the successor.
            val wasFront = waiting.firstOrNull() === owner
            // If owner was not queued, leave returns without bumping changes or notifying anyone.
            if (!waiting.removeAll { it === owner }) return
            _changes.value = _changes.value + 1
            waiting.firstOrNull()?.takeIf { wasFront }
        }
        // Called after the synchronized block ends, so reachedFront never runs while this queue's
        // lock is held.
        front?.reachedFront()
    }

    /** 지금 대기 맨 앞인가 — 대기열에 없어도 true. */
    @Synchronized
    fun isFirst(owner: Any): Boolean = waiting.indexOfFirst { it === owner }.let { it <= 0 }

    /** 내 앞 엔트리 수 — 대기 밖이면 -1. */
    @Synchronized
    fun ahead(owner: Any): Int = waiting.indexOfFirst { it === owner }

    /** 내 뒤 엔트리 수 — 대기 밖이면 0. */
    @Synchronized
    fun behind(owner: Any): Int = waiting.indexOfFirst { it === owner }.let { if (it >= 0) waiting.size - 1 - it else 0 }
}
