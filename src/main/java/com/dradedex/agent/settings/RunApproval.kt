package com.dradedex.agent.settings

import com.dradedex.agent.core.action.ApprovalSettings
import com.dradedex.agent.core.gate.ConfirmationGate

/** The concrete [ApprovalSettings]; an autonomous start skips the confirmation gate entirely. */
class RunApproval(startAutonomous: Boolean) : ApprovalSettings {
    /** Whether this run began autonomous. */
    val startedAutonomous = startAutonomous

    /**
     * Makes a set() on one thread visible to autonomous() readers on others.
     */
    @Volatile
    private var auto = startAutonomous

    override fun autonomous(): Boolean = auto

    /**
     * Changes only the live flag; startedAutonomous, and so gate(), stay fixed by how the run
     * began.
     */
    fun set(autonomous: Boolean) {
        auto = autonomous
    }

    /** The gate this run should use: none when it started autonomous, a real one otherwise. */
    fun gate(): ConfirmationGate? = if (startedAutonomous) null else ConfirmationGate()
}
