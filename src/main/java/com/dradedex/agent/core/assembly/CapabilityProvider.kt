package com.dradedex.agent.core.assembly

import com.dradedex.agent.core.capability.Capability
import com.dradedex.agent.core.run.RunSpec

/** One capability source. `open` hands back a live `Capability` for a run, or
 * null to not contribute to it. */
interface CapabilityProvider {
    /** Stable id. Gates `spec.capabilities`. */
    val id: String
    /**
     * Called only after id filtering, so unrequested providers never open.
     */
    fun open(spec: RunSpec): Capability?
}
