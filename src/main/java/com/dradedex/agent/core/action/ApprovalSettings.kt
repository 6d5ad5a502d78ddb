package com.dradedex.agent.core.action

/** Whether a run's actions may go ahead without asking the person first. */
interface ApprovalSettings {
    /** True while the run acts on its own, without confirmations. */
    fun autonomous(): Boolean

    companion object {
        /** Always asks: never autonomous. */
        val ASK: ApprovalSettings = object : ApprovalSettings {
            override fun autonomous(): Boolean = false
        }
    }
}
