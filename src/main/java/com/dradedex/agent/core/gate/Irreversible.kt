package com.dradedex.agent.core.gate

import com.dradedex.agent.core.risk.IrrevAction

/** A step found to be irreversible: the [action] it would take and the text that [matched]. */
data class Irreversible(val action: IrrevAction, val matched: String)
