package com.dradedex.agent.core.action

import com.dradedex.agent.core.gate.Irreversible
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.ScreenSnapshot

/**
 * Decides where a mutating verb sits on the [ActionRisk] scale.
 */
interface RiskJudge {

    /**
     * `screen` is passed as a thunk so the screen is only read when the
     * judgement needs it.
     */
    fun assess(verb: Verb, hit: Irreversible?, screen: () -> ScreenSnapshot?): Risk
}
