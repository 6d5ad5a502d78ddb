package com.dradedex.agent.core.action

import com.dradedex.agent.core.gate.Irreversible

/** What [ConfirmDecision.judge] decided about one action before it runs. */
sealed class Decision {
    /** The action may run. */
    data object Allowed : Decision()

    /** The action may run; the gate could not resolve its target, noted as [detail]. */
    data class Traced(val detail: String) : Decision()

    /** The action is irreversible ([hit]) and the person has not approved it yet. */
    data class Required(val hit: Irreversible) : Decision()

    /** An approval is held, but not for what this action would do ([reason]). */
    data class Mismatch(val hit: Irreversible, val reason: String) : Decision()

    /** The action needs an approval and no one can give one in this run. */
    data object Denied : Decision()

    /** The action may be irreversible and its target could not be resolved. */
    data object Unresolved : Decision()

    /** The action is aimed at this app itself. */
    data object OwnApp : Decision()
}
