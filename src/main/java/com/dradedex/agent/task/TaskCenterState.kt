/*
 * Turns steer notes into the remote snapshot's list: notes not marked remote are dropped, and each
 * state becomes a protocol string, with unconsumed notes switching from "received" to
 * "not_applied" once the caller passes finished.
 */
package com.dradedex.agent.task

import com.dradedex.agent.core.remote.RemoteSteer

/** 下转语义：还未被消化。Pending=排队中，Received=已收到等采纳。 */
val SteerState.unconsumed: Boolean
    get() = this == SteerState.Pending || this == SteerState.Received

/**
 * 把远端 Steer 的状态映射成快照上的协议字面量。
 *
 * 只取 `remote` 的条目；`finished = true` 时，尚未消化的也一律报 `not_applied`。
 */
fun remoteSteers(notes: List<SteerNote>, finished: Boolean = false): List<RemoteSteer> =
    notes.filter { it.remote }.map { note ->
        RemoteSteer(
            id = note.id,
            state =
                when (note.state) {
                    // These are the two states covered by unconsumed; for example, a Pending note
                    // reports "received" while the task runs but "not_applied" when finished is
                    // true.
                    SteerState.Pending, SteerState.Received -> if (finished) "not_applied" else "received"
                    // Only Joined maps to "joined", whatever finished is.
                    SteerState.Joined -> "joined"
                    // Next / Cancelled / Withdrawn 未并入结果
                    SteerState.Next, SteerState.Cancelled, SteerState.Withdrawn -> "not_applied"
                },
        )
    }
