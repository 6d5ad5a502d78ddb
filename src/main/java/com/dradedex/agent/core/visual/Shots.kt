package com.dradedex.agent.core.visual

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.fail
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 세션-수명 스냅샷 저장소.
 * lastId 는 단조 증가하는 카운터다.
 */
class Shots {
    var lastId = 0
        private set

    var step = 0

    /** 회상함 — 최근 20개만 유지. */
    val recalls: ArrayDeque<Recall> = ArrayDeque()

    /** 다음 스냅샷 id 예약. */
    fun next(): Int = ++lastId

    fun remember(r: Recall) {
        recalls.addLast(r)
        // The oldest entries are dropped first, so at most 20 remain.
        while (recalls.size > 20) recalls.removeFirst()
    }

    /** snapshotId 인자에 스크린샷 id가 들어온 경우를 막는다. */
    fun idAsSnapshot(o: JsonObject): ToolExecution? {
        // A missing or non-numeric snapshotId is not checked here.
        val raw = o["snapshotId"] as? JsonPrimitive ?: return null
        val id = raw.content.trim().toIntOrNull() ?: return null
        // Only ids already issued by next() are rejected. Others fall through to null.
        if (id in 1..lastId) {
            return fail("ref_expired", Feedback.format("screenshot_id_as_snapshot", "id" to id))
        }
        return null
    }
}
