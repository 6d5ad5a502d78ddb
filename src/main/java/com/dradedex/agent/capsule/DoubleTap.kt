/*
 * Holds a single pending first-tap time. tap either pairs a new tap with that time into a double
 * or records it as a new first tap. settle clears a first tap that has expired, so the caller can
 * emit a single tap, and reset drops the pending tap.
 */
package com.dradedex.agent.capsule

/** 双击判定（纯逻辑可测）：第二击在超时内到达才算双击。 */
internal class DoubleTap(val timeoutMs: Long) {

    enum class Tap { First, Double }

    private var firstAt: Long? = null

    /** 一次点击发生在时刻 [now]：超时内第二击 → [Tap.Double]，否则记下本次为首击 [Tap.First]。 */
    fun tap(now: Long): Tap {
        val prev = firstAt
        return if (prev != null && now - prev <= timeoutMs) {
            firstAt = null
            Tap.Double
        } else {
            firstAt = now
            Tap.First
        }
    }

    /** 首击累积时用；到点若确是孤点且已超时 → true（发单击由调用方执行）。 */
    fun settle(now: Long): Boolean {
        val prev = firstAt
        // At exactly timeoutMs, both checks accept. For example, with the first tap at 0, a
        // timeout of 300 and now at 300, tap reports Double, while settle reports true.
        return if (prev != null && now - prev >= timeoutMs) {
            firstAt = null
            true
        } else {
            false
        }
    }

    fun reset() {
        firstAt = null
    }
}
